/*
 * Wires an AnalyticsStorage into analytics agents. The Builder supplies an AnalyticsStorageModule,
 * and initialize wraps the module's factory so the storage is created once per component. Both
 * inject methods hand that same instance to the matching generated members injector.
 */
package com.calletro.di.component;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.AnalyticsAgentUtil_MembersInjector;
import com.calletro.analytics.BaseAnalyticsAgent;
import com.calletro.analytics.BaseAnalyticsAgent_MembersInjector;
import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import javax.inject.Provider;

import storage.AnalyticsStorageModule;
import storage.AnalyticsStorageModule_Factory;

public final class DaggerAnalyticsStorageComponent implements AnalyticsStorageComponent {
  public Provider<AnalyticsStorage> analyticsStorageProvider;

  public DaggerAnalyticsStorageComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static AnalyticsStorageComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  public void initialize(final Builder builder) {
    // DoubleCheck memoizes the first get(), so AnalyticsAgentUtil and BaseAnalyticsAgent injected
    // from one component share one storage, while a second component builds its own.
    this.analyticsStorageProvider =
        dagger.internal.DoubleCheck.provider(AnalyticsStorageModule_Factory.create(builder.module));
  }

  @Override
  public void inject(AnalyticsAgentUtil analyticsAgentUtil) {
    injectAnalyticsAgentUtil(analyticsAgentUtil);
  }

  @Override
  public void inject(BaseAnalyticsAgent baseAnalyticsAgent) {
    injectBaseAnalyticsAgent(baseAnalyticsAgent);
  }

  public AnalyticsAgentUtil injectAnalyticsAgentUtil(AnalyticsAgentUtil instance) {
    AnalyticsAgentUtil_MembersInjector.injectAnalyticsStorage(instance, analyticsStorageProvider.get());
    return instance;
  }

  public BaseAnalyticsAgent injectBaseAnalyticsAgent(BaseAnalyticsAgent instance) {
    BaseAnalyticsAgent_MembersInjector.injectStorage(instance, analyticsStorageProvider.get());
    return instance;
  }

  public static final class Builder {
    public AnalyticsStorageModule module;

    public Builder() {}

    public AnalyticsStorageComponent build() {
      // A module set on the Builder is kept; otherwise a default is created, so create() and
      // builder().build() behave the same.
      if (module == null) {
        this.module = new AnalyticsStorageModule();
      }
      return new DaggerAnalyticsStorageComponent(this);
    }
  }
}
