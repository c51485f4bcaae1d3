/*
 * Dagger builds this singleton component from AnalyticsStorageModule, and uses it to fill the
 * injected fields of the analytics agent util and of the base agent.
 */
package com.calletro.di.component;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.BaseAnalyticsAgent;

import dagger.Component;

import javax.inject.Singleton;

import storage.AnalyticsStorageModule;

@Singleton
@Component(modules = AnalyticsStorageModule.class)
public interface AnalyticsStorageComponent {
  void inject(AnalyticsAgentUtil analyticsAgentUtil);

  void inject(BaseAnalyticsAgent baseAnalyticsAgent);
}
