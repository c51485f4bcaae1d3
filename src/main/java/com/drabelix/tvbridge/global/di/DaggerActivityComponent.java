/*
 * Builds the per-activity Dagger component by combining an ActivityModule with an
 * ApplicationComponent that is already built. Builder collects both parts, and build() checks that
 * each was set before it creates ActivityComponentImpl. In initialize(), the implementation wires
 * its providers once. Four of them forward each get() to the application component, and one asks
 * the activity module for a player factory based on the configuration. The last one builds
 * WebViewModel instances from those five. The plain getters forward to the application component
 * and reject null results, except getActivity, which comes from the activity module.
 */
package com.drabelix.tvbridge.global.di;

import android.app.Activity;
import android.content.Context;

import com.drabelix.player.base.PlayerFactoryBase;
import com.drabelix.tvbridge.common.IapService;
import com.drabelix.tvbridge.configuration.BridgeConfig;
import com.drabelix.tvbridge.global.BaseApplication;
import com.drabelix.tvbridge.global.utils.LocalStorage;
import com.drabelix.tvbridge.sound.TouchPlayer;
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel;
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel_Factory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerActivityComponent {
  private DaggerActivityComponent() {
  }

  // Each call returns a fresh Builder, and both setters must be called on it before build().
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ActivityModule activityModule;

    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    public Builder activityModule(ActivityModule activityModule) {
      // checkNotNull throws NullPointerException at once on a null module, so the failure happens
      // here rather than in build().
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }

    public ActivityComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the class when a setter was
      // never called, so build() cannot produce a component that lacks either dependency.
      Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
      Preconditions.checkBuilderRequirement(applicationComponent, ApplicationComponent.class);
      return new ActivityComponentImpl(activityModule, applicationComponent);
    }
  }

  private static final class ActivityComponentImpl implements ActivityComponent {
    private final ApplicationComponent applicationComponent;

    private final ActivityModule activityModule;

    private final ActivityComponentImpl activityComponentImpl = this;

    private Provider<Context> getApplicationContextProvider;

    private Provider<LocalStorage> getLocalStorageProvider;

    private Provider<BridgeConfig> getConfigurationProvider;

    private Provider<IapService> getIapServiceProvider;

    private Provider<PlayerFactoryBase> providePlayerFactoryProvider;

    private Provider<WebViewModel> webViewModelProvider;

    private ActivityComponentImpl(ActivityModule activityModuleParam,
        ApplicationComponent applicationComponentParam) {
      // Both fields are assigned before initialize() because it reads these fields rather than its
      // parameters; calling it first would hand null to every provider it creates.
      this.applicationComponent = applicationComponentParam;
      this.activityModule = activityModuleParam;
      initialize(activityModuleParam, applicationComponentParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ActivityModule activityModuleParam,
        final ApplicationComponent applicationComponentParam) {
      // These four providers store nothing: every get() asks the application component again, so
      // any caching is whatever that component applies.
      this.getApplicationContextProvider = new GetApplicationContextProvider(applicationComponent);
      this.getLocalStorageProvider = new GetLocalStorageProvider(applicationComponent);
      this.getConfigurationProvider = new GetConfigurationProvider(applicationComponent);
      this.getIapServiceProvider = new GetIapServiceProvider(applicationComponent);
      // This must run after getConfigurationProvider is set, because the factory keeps that
      // provider. It is not wrapped in DoubleCheck here, so any reuse of the player factory
      // depends on the module's factory.
      this.providePlayerFactoryProvider = ActivityModule_ProvidePlayerFactoryFactory.create(activityModule, getConfigurationProvider);
      // This is created last because it needs all five providers above to exist already.
      this.webViewModelProvider = WebViewModel_Factory.create(getApplicationContextProvider, getLocalStorageProvider, getConfigurationProvider, getIapServiceProvider, providePlayerFactoryProvider);
    }

    @Override
    public Activity getActivity() {
      // Unlike the other getters, this value comes from the activity module and is not
      // null-checked here.
      return ActivityModule_ProvideActivityFactory.provideActivity(activityModule);
    }

    @Override
    public BaseApplication getApplication() {
      // checkNotNullFromComponent throws NullPointerException if the application component returns
      // null, so these forwarding getters never hand null to a caller.
      return Preconditions.checkNotNullFromComponent(applicationComponent.getApplication());
    }

    @Override
    public Context getApplicationContext() {
      return Preconditions.checkNotNullFromComponent(applicationComponent.getApplicationContext());
    }

    @Override
    public BridgeConfig getConfiguration() {
      return Preconditions.checkNotNullFromComponent(applicationComponent.getConfiguration());
    }

    @Override
    public IapService getIapService() {
      return Preconditions.checkNotNullFromComponent(applicationComponent.getIapService());
    }

    @Override
    public LocalStorage getLocalStorage() {
      return Preconditions.checkNotNullFromComponent(applicationComponent.getLocalStorage());
    }

    @Override
    public TouchPlayer getTouchPlayer() {
      return Preconditions.checkNotNullFromComponent(applicationComponent.getTouchPlayer());
    }

    @Override
    public Provider<WebViewModel> getViewModelFactory() {
      // Returns the provider itself, not a view model; each get() on it builds a new WebViewModel.
      return webViewModelProvider;
    }

    /**
     * Adapts getApplicationContext() to the Provider interface so it can be passed to
     * WebViewModel_Factory; the three classes below do the same for the other application-level
     * values.
     */
    private static final class GetApplicationContextProvider implements Provider<Context> {
      private final ApplicationComponent applicationComponent;

      GetApplicationContextProvider(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
      }

      @Override
      public Context get() {
        return Preconditions.checkNotNullFromComponent(applicationComponent.getApplicationContext());
      }
    }

    private static final class GetLocalStorageProvider implements Provider<LocalStorage> {
      private final ApplicationComponent applicationComponent;

      GetLocalStorageProvider(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
      }

      @Override
      public LocalStorage get() {
        return Preconditions.checkNotNullFromComponent(applicationComponent.getLocalStorage());
      }
    }

    private static final class GetConfigurationProvider implements Provider<BridgeConfig> {
      private final ApplicationComponent applicationComponent;

      GetConfigurationProvider(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
      }

      @Override
      public BridgeConfig get() {
        return Preconditions.checkNotNullFromComponent(applicationComponent.getConfiguration());
      }
    }

    private static final class GetIapServiceProvider implements Provider<IapService> {
      private final ApplicationComponent applicationComponent;

      GetIapServiceProvider(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
      }

      @Override
      public IapService get() {
        return Preconditions.checkNotNullFromComponent(applicationComponent.getIapService());
      }
    }
  }
}
