/*
 * Static Dagger helper that returns the module's BridgeConfig and throws at once if it is null;
 * the class is never instantiated.
 */
package com.drabelix.tvbridge.global.di;

import com.drabelix.tvbridge.configuration.BridgeConfig;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ApplicationModule_GetConfigurationFactory {
  private ApplicationModule_GetConfigurationFactory() {
  }

  public static BridgeConfig getConfiguration(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.getConfiguration());
  }
}
