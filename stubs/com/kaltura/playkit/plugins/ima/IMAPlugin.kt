/*
 * Stand-in for Kaltura's IMA plug-in, an ad service that no registry serves: its factory's name
 * and its configuration (the ad tag or the ads response).
 */
package com.kaltura.playkit.plugins.ima

import com.kaltura.playkit.PKPlugin

class IMAPlugin {
    companion object {
        @JvmField val factory = object : PKPlugin.Factory {
            override val name = "ima"
        }
    }
}

class IMAConfig {
    var adTagUrl: String? = null
    var adTagResponse: String? = null
    var debugMode = false
        private set

    fun enableDebugMode(enable: Boolean) = apply { debugMode = enable }
}
