/*
 * Passes generic player callbacks into Youbora through a PlayerAdapter that is set on the plugin
 * at construction. Each callback first calls the base handler, then may fire the matching Youbora
 * event. Play and resume fire resume, close fires stop, and pause, seek, buffer and error fire
 * their own events. Load, present, complete and the ad callbacks fire nothing. The adapter's
 * title, resource, playhead and duration come from the router's own getters, not from a player.
 */
package com.calletro.analytics.youbora.routers

import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.calletro.analytics.adapters.ParamsGetters
import com.calletro.util.APLogger
import com.npaw.youbora.lib6.plugin.Plugin

class PlayerRouter(youboraPlugin: Plugin) : BaseYouboraPlayerRouter(youboraPlugin) {
    /**
     * Property initializers and init blocks run in declaration order, so this adapter exists
     * before init assigns it to the plugin.
     */
    private val adapter = object : PlayerAdapter<PlayerRouter>(this) {
        override fun getPlayerVersion(): String? {
            return super.getPlayerVersion()
        }

        override fun getBitrate(): Long? {
            return super.getBitrate()
        }

        override fun getVersion(): String? {
            return super.getVersion()
        }

        override fun getPlayerName(): String? {
            return super.getPlayerName()
        }

        override fun getTitle(): String? = getName()

        override fun getResource(): String? = getLink()

        // super@PlayerRouter picks the router's own getPosition; the value is divided by 1000.0,
        // so 90500 becomes 90.5, and null stays null.
        override fun getPlayhead(): Double? = super@PlayerRouter.getPosition()?.let { it/1000.0 }

        // Same conversion as the playhead, using the router's getDuration.
        override fun getDuration(): Double? = super@PlayerRouter.getDuration()?.let { it/1000.0 }

        override fun getRendition(): String? {
            return super.getRendition()
        }
    }

    init {
        youboraPlugin.adapter = adapter
    }

    /**
     * Checks run in order and stop at the first missing field: an empty or absent ad_id and a
     * missing ad_duration log errors, and a missing position only logs a warning.
     */
    override fun onAdStart(data: Map<String, Any?>?) {
        super.onAdStart(data)

        val adId = data?.get("ad_id")?.toString()
        val adDuration = ParamsGetters.getLong(data, "ad_duration")
        val position = ParamsGetters.getInt(data, "position")
        if (adId.isNullOrEmpty()) {
            APLogger.error("YouboraAnalyticsAgent", "ad_id is missing in the event player_ad_start data")
            return
        }
        if (adDuration == null) {
            APLogger.error("YouboraAnalyticsAgent", "ad_duration is missing in the event player_ad_start data")
            return
        }
        if (position == null) {
            APLogger.warn("YouboraAnalyticsAgent", "position is missing in the event player_ad_start data")
            return
        }
    }

    override fun onPresent(data: Map<String, Any?>?) {
        super.onPresent(data)
    }

    override fun onLoaded(data: Map<String, Any?>?) {
        super.onLoaded(data)
    }

    override fun onPlay(data: Map<String, Any?>?) {
        super.onPlay(data)

        // Play reports resume to Youbora, the same as onResume below.
        adapter.fireResume()
    }

    override fun onPause(data: Map<String, Any?>?) {
        super.onPause(data)

        adapter.firePause()
    }

    override fun onSeek(data: Map<String, Any?>?) {
        super.onSeek(data)

        adapter.fireSeekBegin()
    }

    override fun onSeekEnd(data: Map<String, Any?>?) {
        super.onSeekEnd(data)

        adapter.fireSeekEnd()
    }

    override fun onBuffering(data: Map<String, Any?>?) {
        super.onBuffering(data)

        adapter.fireBufferBegin()
    }

    override fun onBuffered(data: Map<String, Any?>?) {
        super.onBuffered(data)

        adapter.fireBufferEnd()
    }

    override fun onComplete(data: Map<String, Any?>?) {
        super.onComplete(data)
    }

    override fun onClose(data: Map<String, Any?>?) {
        super.onClose(data)

        // Closing the player reports stop to Youbora.
        adapter.fireStop()
    }

    override fun onAdBreakStart(data: Map<String, Any?>?) {
        super.onAdBreakStart(data)
    }

    override fun onAdBreakEnd(data: Map<String, Any?>?) {
        super.onAdBreakEnd(data)
    }

    override fun onAdEnd(data: Map<String, Any?>?) {
        super.onAdEnd(data)
    }

    override fun onPlayerError(data: Map<String, Any?>?) {
        super.onPlayerError(data)

        // fireError is called with no arguments, so the data map is not passed to Youbora.
        adapter.fireError()
    }

    override fun onResume(data: Map<String, Any?>?) {
        super.onResume(data)

        adapter.fireResume()
    }
}
