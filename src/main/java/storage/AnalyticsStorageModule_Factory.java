/*
 * A Dagger factory for the module's AnalyticsStorage: every get calls provideAnalyticsStorage anew
 * and throws if it returns null, leaving single-instance scoping to the component.
 */
package storage;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AnalyticsStorageModule_Factory implements Factory<AnalyticsStorage> {
  private final AnalyticsStorageModule module;

  public AnalyticsStorageModule_Factory(AnalyticsStorageModule module) {
    this.module = module;
  }

  @Override
  public AnalyticsStorage get() {
    return Preconditions.checkNotNullFromProvides(module.provideAnalyticsStorage());
  }

  public static AnalyticsStorageModule_Factory create(AnalyticsStorageModule module) {
    return new AnalyticsStorageModule_Factory(module);
  }
}
