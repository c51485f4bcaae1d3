/*
 * Dagger members injector that sets the storage field of a BaseAnalyticsAgent. create wraps a
 * Provider, and injectMembers takes one AnalyticsStorage from it per call and assigns it through
 * injectStorage.
 */
package com.calletro.analytics;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class BaseAnalyticsAgent_MembersInjector
    implements MembersInjector<BaseAnalyticsAgent> {
  private final Provider<AnalyticsStorage> storageProvider;

  public BaseAnalyticsAgent_MembersInjector(Provider<AnalyticsStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public void injectMembers(BaseAnalyticsAgent instance) {
    // Whether agents share one storage depends on the provider's scope, since get() runs on each
    // injection.
    injectStorage(instance, storageProvider.get());
  }

  public static MembersInjector<BaseAnalyticsAgent> create(
      Provider<AnalyticsStorage> storageProvider) {
    return new BaseAnalyticsAgent_MembersInjector(storageProvider);
  }

  public static void injectStorage(BaseAnalyticsAgent instance, AnalyticsStorage storage) {
    // Writes the public field directly, which is the same field the agent's default-merging
    // methods read.
    instance.storage = storage;
  }
}
