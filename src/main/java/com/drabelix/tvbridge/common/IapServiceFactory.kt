package com.drabelix.tvbridge.common

import android.content.Context

/**
 * Build class for [IapService] implementations.
 *
 * It can also be used to check if the service that the IapService
 * implementation uses is supported on the device.
 *
 * [installerPackageName] gives the package name of the installer of the current app.
 */
interface IapServiceFactory {

    /**
     * Checks if the service is supported on the device.
     *
     * This should determine if the service is able to connect correctly,
     * i.e. that an IapService built using this factory can be initialized
     * correctly.
     */
    fun detectSupport(context: Context): Boolean

    /**
     * Builds the IapService instance.
     */
    fun build(context: Context): IapService
}
