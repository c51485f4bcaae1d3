/*
 * Factory that builds a server-side ad manager bound to a given callback.
 */
package com.drabelix.player.base.impl

interface ServerAdsManagerProvider {
    fun createServerAds(
        callback: ServerAdsManager.Callback,
    ): ServerAdsManager
}
