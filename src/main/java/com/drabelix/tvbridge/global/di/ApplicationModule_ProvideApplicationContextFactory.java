/*
 * Static Dagger helper that returns the module's application Context and throws at once if it is
 * null; the class is never instantiated.
 */
package com.drabelix.tvbridge.global.di;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_ProvideApplicationContextFactory {
  private ApplicationModule_ProvideApplicationContextFactory() {
  }

  public static Context provideApplicationContext(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationContext());
  }
}
