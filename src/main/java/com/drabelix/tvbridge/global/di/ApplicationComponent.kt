/*
 * Exposes the app-wide objects built by ApplicationModule; ActivityComponent both extends and
 * depends on this interface, so activity graphs reuse these same instances.
 */
package com.drabelix.tvbridge.global.di

import android.content.Context

import com.drabelix.tvbridge.common.IapService
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.BaseApplication
import com.drabelix.tvbridge.global.utils.LocalStorage
import com.drabelix.tvbridge.sound.TouchPlayer

import dagger.Component

import javax.inject.Singleton

@Component(modules = [ApplicationModule::class])
@Singleton
interface ApplicationComponent {
    val localStorage: LocalStorage

    val configuration: BridgeConfig

    val application: BaseApplication

    val applicationContext: Context

    val touchPlayer: TouchPlayer

    val iapService: IapService
}
