/*
 * Dagger members injector that fills the analyticsStorage field of an AnalyticsAgentUtil. create
 * wraps a Provider, and each injectMembers call takes one AnalyticsStorage from that provider and
 * assigns it through injectAnalyticsStorage.
 */
package com.calletro.analytics;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class AnalyticsAgentUtil_MembersInjector implements MembersInjector<AnalyticsAgentUtil> {
  private final Provider<AnalyticsStorage> analyticsStorageProvider;

  public AnalyticsAgentUtil_MembersInjector(Provider<AnalyticsStorage> analyticsStorageProvider) {
    this.analyticsStorageProvider = analyticsStorageProvider;
  }

  @Override
  public void injectMembers(AnalyticsAgentUtil instance) {
    // Each call to get() runs per injection, so whether instances share one storage depends on the
    // provider's scope.
    injectAnalyticsStorage(instance, analyticsStorageProvider.get());
  }

  public static MembersInjector<AnalyticsAgentUtil> create(
      Provider<AnalyticsStorage> analyticsStorageProvider) {
    return new AnalyticsAgentUtil_MembersInjector(analyticsStorageProvider);
  }

  public static void injectAnalyticsStorage(
      AnalyticsAgentUtil instance, AnalyticsStorage analyticsStorage) {
    // Assigns the field directly, so the field must stay non-private and the class must stay in
    // this package.
    instance.analyticsStorage = analyticsStorage;
  }
}
