/*
 * Static Dagger helper that returns the module's BaseApplication and throws at once if it is null;
 * the class is never instantiated.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.tvbridge.global.BaseApplication;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_GetApplicationFactory {
  private ApplicationModule_GetApplicationFactory() {
  }

  public static BaseApplication getApplication(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.getApplication());
  }
}
