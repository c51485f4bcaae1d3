package com.drabelix.tvbridge.global.di

import android.app.Activity

import com.drabelix.player.base.PlayerFactoryBase
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.utils.PlayerFactoryConfigured

import dagger.Module
import dagger.Provides

/**
 * Here is the a bit different story.
 * According to the dagger documentation there are 2 parts.
 * 1. [com.drabelix.tvbridge.global.di.ApplicationModule]
 * 2. [com.drabelix.tvbridge.global.di.ActivityModule]
 * So it's a bit different layers and groups of the dependencies
 */

@Module
class ActivityModule(private val activity: Activity) {

    /**
     * No scope here, yet the same instance returns every time because the module holds it.
     */
    @Provides
    fun provideActivity(): Activity {
        return activity
    }

    /**
     * This one provides the player factory that [PlayerFactoryConfigured] picks for the config
     */
    @Provides
    fun providePlayerFactory(config: BridgeConfig): PlayerFactoryBase {
        // Unscoped, so each injection gets a new factory built from the current BridgeConfig.
        return PlayerFactoryConfigured.buildFactory(config)
    }
}
