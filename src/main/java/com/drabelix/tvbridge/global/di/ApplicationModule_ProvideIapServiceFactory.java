/*
 * Dagger Factory for IapService: create stores the module, and each get calls provideIapService
 * again, throwing if it returns null.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.tvbridge.common.IapService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_ProvideIapServiceFactory implements Factory<IapService> {
  private final ApplicationModule module;

  private ApplicationModule_ProvideIapServiceFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public IapService get() {
    // Nothing is cached here, so every get reaches the module.
    return Preconditions.checkNotNullFromProvides(module.provideIapService());
  }

  public static ApplicationModule_ProvideIapServiceFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideIapServiceFactory(module);
  }
}
