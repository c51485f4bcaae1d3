/*
 * A Dagger module that gives the component one AnalyticsStorage, built with its no-argument
 * constructor and kept for the component's lifetime.
 */
package storage;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AnalyticsStorageModule {
  @Provides
  @Singleton
  public AnalyticsStorage provideAnalyticsStorage() {
    return new AnalyticsStorage();
  }
}
