/*
 * Puts the application and its configuration into the dependency graph, plus the singletons built
 * from them: local storage, the touch-sound player and an in-app purchase service. The
 * configuration is the instance passed to the constructor, and the module never reloads it.
 */
package com.drabelix.tvbridge.global.di

import android.content.Context

import com.drabelix.tvbridge.Flavor
import com.drabelix.tvbridge.common.IapService
import com.drabelix.tvbridge.common.IapServiceFactory
import com.drabelix.tvbridge.common.NullIapService
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.BaseApplication
import com.drabelix.tvbridge.global.utils.LocalStorage
import com.drabelix.tvbridge.sound.TouchPlayer

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class ApplicationModule(
    private val baseApplication: BaseApplication,
    private val configuration: BridgeConfig
) {
    @Provides
    fun getApplication(): BaseApplication {
        return baseApplication
    }

    @Provides
    fun getConfiguration(): BridgeConfig {
        return configuration
    }

    @Provides
    fun provideApplicationContext(): Context {
        return baseApplication
    }

    /**
     * Factories are tried in list order, and build runs only for the first whose detectSupport
     * returns true. No match, or a null build result, falls through to NullIapService.
     */
    @Provides
    @Singleton
    fun provideIapService(): IapService {
        // First factory that supports this device wins, otherwise no IAP
        Flavor().iapServiceFactories
            .firstOrNull { factory: IapServiceFactory -> factory.detectSupport(baseApplication) }
            ?.build(baseApplication)
            ?.also { return it }
        return NullIapService()
    }

    @Provides
    @Singleton
    fun provideLocalStorage(): LocalStorage {
        // Uses the application context, which lives as long as this singleton.
        return LocalStorage(baseApplication.applicationContext)
    }

    @Provides
    @Singleton
    fun provideTouchPlayer(): TouchPlayer {
        return TouchPlayer(baseApplication)
    }
}
