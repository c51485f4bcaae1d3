/*
 * Dagger Factory for TouchPlayer: create stores the module, and each get calls provideTouchPlayer
 * again, throwing if it returns null.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.tvbridge.sound.TouchPlayer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_ProvideTouchPlayerFactory implements Factory<TouchPlayer> {
  private final ApplicationModule module;

  private ApplicationModule_ProvideTouchPlayerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public TouchPlayer get() {
    // Nothing is cached here, so every get reaches the module.
    return Preconditions.checkNotNullFromProvides(module.provideTouchPlayer());
  }

  public static ApplicationModule_ProvideTouchPlayerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideTouchPlayerFactory(module);
  }
}
