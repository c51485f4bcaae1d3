/*
 * Builds the application-wide Dagger component from a single ApplicationModule. Builder requires
 * the module before build() creates ApplicationComponentImpl, which wraps the LocalStorage,
 * TouchPlayer and IapService module factories in DoubleCheck providers during construction. Each
 * of those three getters therefore returns one shared instance per component, created on first
 * request. The application, its context and the configuration are fetched from the module on every
 * call, with no caching at this level.
 */
package com.drabelix.tvbridge.global.di;

import android.content.Context;

import com.drabelix.tvbridge.common.IapService;
import com.drabelix.tvbridge.configuration.BridgeConfig;
import com.drabelix.tvbridge.global.BaseApplication;
import com.drabelix.tvbridge.global.utils.LocalStorage;
import com.drabelix.tvbridge.sound.TouchPlayer;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerApplicationComponent {
  private DaggerApplicationComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public ApplicationComponent build() {
      // Throws IllegalStateException if applicationModule(...) was never called.
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      return new ApplicationComponentImpl(applicationModule);
    }
  }

  private static final class ApplicationComponentImpl implements ApplicationComponent {
    private final ApplicationModule applicationModule;

    private final ApplicationComponentImpl applicationComponentImpl = this;

    private Provider<LocalStorage> provideLocalStorageProvider;

    private Provider<TouchPlayer> provideTouchPlayerProvider;

    private Provider<IapService> provideIapServiceProvider;

    private ApplicationComponentImpl(ApplicationModule applicationModuleParam) {
      // The field is assigned before initialize() because the factories created there read it, not
      // the parameter.
      this.applicationModule = applicationModuleParam;
      initialize(applicationModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationModule applicationModuleParam) {
      // DoubleCheck.provider memoizes with double-checked locking: the first get() creates the
      // object under a lock, and later calls from any thread return that same object.
      this.provideLocalStorageProvider = DoubleCheck.provider(ApplicationModule_ProvideLocalStorageFactory.create(applicationModule));
      this.provideTouchPlayerProvider = DoubleCheck.provider(ApplicationModule_ProvideTouchPlayerFactory.create(applicationModule));
      this.provideIapServiceProvider = DoubleCheck.provider(ApplicationModule_ProvideIapServiceFactory.create(applicationModule));
    }

    @Override
    public BaseApplication getApplication() {
      // Nothing is cached here; each call goes back to the module through the static factory
      // method.
      return ApplicationModule_GetApplicationFactory.getApplication(applicationModule);
    }

    @Override
    public Context getApplicationContext() {
      return ApplicationModule_ProvideApplicationContextFactory.provideApplicationContext(applicationModule);
    }

    @Override
    public BridgeConfig getConfiguration() {
      return ApplicationModule_GetConfigurationFactory.getConfiguration(applicationModule);
    }

    @Override
    public IapService getIapService() {
      return provideIapServiceProvider.get();
    }

    @Override
    public LocalStorage getLocalStorage() {
      return provideLocalStorageProvider.get();
    }

    @Override
    public TouchPlayer getTouchPlayer() {
      return provideTouchPlayerProvider.get();
    }
  }
}
