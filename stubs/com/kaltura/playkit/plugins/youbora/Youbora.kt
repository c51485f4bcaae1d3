/*
 * Stand-in for Kaltura's Youbora plug-in, an analytics service that no registry serves: its
 * factory's name and the event that tells of a report sent.
 */
package com.kaltura.playkit.plugins.youbora

import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKPlugin

class YouboraPlugin {
    companion object {
        @JvmField val factory = object : PKPlugin.Factory {
            override val name = "youbora"
        }
    }
}

open class YouboraEvent : PKEvent {
    class YouboraReport(val reportedEventName: String) : YouboraEvent()

    companion object {
        @JvmField val reportSent = YouboraReport::class.java
    }
}
