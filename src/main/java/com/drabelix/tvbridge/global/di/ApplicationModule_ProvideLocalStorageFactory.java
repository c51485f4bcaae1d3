/*
 * Dagger Factory for LocalStorage: create stores the module, and each get calls
 * provideLocalStorage again, throwing if it returns null.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.tvbridge.global.utils.LocalStorage;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_ProvideLocalStorageFactory implements Factory<LocalStorage> {
  private final ApplicationModule module;

  private ApplicationModule_ProvideLocalStorageFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public LocalStorage get() {
    // Nothing is cached here, so every get reaches the module.
    return Preconditions.checkNotNullFromProvides(module.provideLocalStorage());
  }

  public static ApplicationModule_ProvideLocalStorageFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideLocalStorageFactory(module);
  }
}
