/*
 * Static Dagger helper that calls the module's provideActivity and throws at once if it returns
 * null; the private constructor prevents instances.
 */
package com.drabelix.tvbridge.global.di;

import android.app.Activity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ActivityModule_ProvideActivityFactory {
  private ActivityModule_ProvideActivityFactory() {
  }

  public static Activity provideActivity(ActivityModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideActivity());
  }
}
