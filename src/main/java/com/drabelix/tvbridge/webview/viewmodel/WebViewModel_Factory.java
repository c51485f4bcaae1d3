/*
 * Creates WebViewModel objects for Dagger from five providers that it keeps for its whole
 * lifetime. get() pulls one value from each provider and passes them to newInstance, which calls
 * the WebViewModel constructor. create() is the static entry point that the activity component
 * uses to wire in its providers.
 */
package com.drabelix.tvbridge.webview.viewmodel;

import android.content.Context;

import com.drabelix.player.base.PlayerFactoryBase;
import com.drabelix.tvbridge.common.IapService;
import com.drabelix.tvbridge.configuration.BridgeConfig;
import com.drabelix.tvbridge.global.utils.LocalStorage;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class WebViewModel_Factory implements Factory<WebViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalStorage> localStorageProvider;

  private final Provider<BridgeConfig> configProvider;

  private final Provider<IapService> iapServiceProvider;

  private final Provider<PlayerFactoryBase> playerFactoryProvider;

  public WebViewModel_Factory(Provider<Context> contextProvider,
      Provider<LocalStorage> localStorageProvider, Provider<BridgeConfig> configProvider,
      Provider<IapService> iapServiceProvider,
      Provider<PlayerFactoryBase> playerFactoryProvider) {
    this.contextProvider = contextProvider;
    this.localStorageProvider = localStorageProvider;
    this.configProvider = configProvider;
    this.iapServiceProvider = iapServiceProvider;
    this.playerFactoryProvider = playerFactoryProvider;
  }

  @Override
  public WebViewModel get() {
    // Every call resolves all five providers again and builds a new WebViewModel, so each caller
    // gets a distinct instance. Whether the arguments are shared depends on the provider behind
    // each one.
    return newInstance(contextProvider.get(), localStorageProvider.get(), configProvider.get(), iapServiceProvider.get(), playerFactoryProvider.get());
  }

  public static WebViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LocalStorage> localStorageProvider, Provider<BridgeConfig> configProvider,
      Provider<IapService> iapServiceProvider,
      Provider<PlayerFactoryBase> playerFactoryProvider) {
    return new WebViewModel_Factory(contextProvider, localStorageProvider, configProvider, iapServiceProvider, playerFactoryProvider);
  }

  // Builds a WebViewModel from values that are already resolved, without going through the
  // providers; the argument order must match the constructor.
  public static WebViewModel newInstance(Context context, LocalStorage localStorage,
      BridgeConfig config, IapService iapService, PlayerFactoryBase playerFactory) {
    return new WebViewModel(context, localStorage, config, iapService, playerFactory);
  }
}
