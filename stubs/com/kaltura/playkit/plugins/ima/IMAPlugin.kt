/*
 * Stand-in for Kaltura's IMA plug-in, an ad service that no registry serves: its factory's name.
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
