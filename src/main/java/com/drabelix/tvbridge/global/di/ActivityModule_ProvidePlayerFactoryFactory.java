/*
 * Dagger factory for PlayerFactoryBase: each get asks configProvider for a BridgeConfig and passes
 * it to providePlayerFactory, whose result must not be null.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.player.base.PlayerFactoryBase;
import com.drabelix.tvbridge.configuration.BridgeConfig;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ActivityModule_ProvidePlayerFactoryFactory implements Factory<PlayerFactoryBase> {
  private final ActivityModule module;

  private final Provider<BridgeConfig> configProvider;

  private ActivityModule_ProvidePlayerFactoryFactory(ActivityModule module,
      Provider<BridgeConfig> configProvider) {
    this.module = module;
    this.configProvider = configProvider;
  }

  @Override
  public PlayerFactoryBase get() {
    // Nothing is cached here: each get builds the result through the module again.
    return Preconditions.checkNotNullFromProvides(module.providePlayerFactory(configProvider.get()));
  }

  /**
   * create only stores its two arguments; nothing is resolved until get is called.
   */
  public static ActivityModule_ProvidePlayerFactoryFactory create(ActivityModule module,
      Provider<BridgeConfig> configProvider) {
    return new ActivityModule_ProvidePlayerFactoryFactory(module, configProvider);
  }
}
