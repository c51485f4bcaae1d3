/*
 * Turns player analytics events into calls on overridable on* methods. routeEvent looks the event
 * name up in the hooks table, merges the event's params into a shared values map and then calls
 * the matching method on this instance, so a subclass override runs. The getters read that shared
 * map, so a key keeps the value of the last event that sent it, even an earlier event of another
 * kind. Timed events are never handled here.
 */
package com.calletro.analytics.adapters

import java.util.TreeMap

/**
 * Handles the "player_*" events through the on* hooks. The params of each event are kept, so
 * getName, getLink, getPosition and getDuration read the latest "name", "link", "position" and
 * "duration" (milliseconds) that the player sent.
 */
open class AnalyticsPlayerAdapter : IAnalyticsAdapter {

    /**
     * Never cleared, so a key keeps its last value until another event sends it again.
     */
    private val values = mutableMapOf<String, Any?>()

    override fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean {
        // An unknown or null name returns false so another adapter can take the event, and its
        // params are not stored.
        val hook = hooks[event] ?: return false
        // Stored before the hook runs, so getters called inside a hook already see this event's
        // values.
        params?.let { values.putAll(it) }
        // The hook gets only this event's own params, not the merged values.
        hook(this, params)
        return true
    }

    override fun routeTimedEventStart(event: String?, params: TreeMap<String, String>?) = false

    override fun routeTimedEventEnd(event: String?, params: TreeMap<String, String>?) = false

    open fun getName(): String? = values["name"]?.toString()

    open fun getLink(): String? = values["link"]?.toString()

    open fun getPosition(): Long? = ParamsGetters.getLong(values, "position")

    open fun getDuration(): Long? = ParamsGetters.getLong(values, "duration")

    open fun onPresent(data: Map<String, Any?>?) {}
    open fun onLoaded(data: Map<String, Any?>?) {}
    open fun onPlay(data: Map<String, Any?>?) {}
    open fun onPause(data: Map<String, Any?>?) {}
    open fun onSeek(data: Map<String, Any?>?) {}
    open fun onSeekEnd(data: Map<String, Any?>?) {}
    open fun onBuffering(data: Map<String, Any?>?) {}
    open fun onBuffered(data: Map<String, Any?>?) {}
    open fun onComplete(data: Map<String, Any?>?) {}
    open fun onClose(data: Map<String, Any?>?) {}
    open fun onResume(data: Map<String, Any?>?) {}
    open fun onPlayerError(data: Map<String, Any?>?) {}
    open fun onAdStart(data: Map<String, Any?>?) {}
    open fun onAdEnd(data: Map<String, Any?>?) {}
    open fun onAdBreakStart(data: Map<String, Any?>?) {}
    open fun onAdBreakEnd(data: Map<String, Any?>?) {}

    companion object {
        /**
         * Each name maps to a method reference with the adapter as its receiver, so a subclass
         * override is the one called; e.g. "player_seek_end" calls onSeekEnd.
         */
        private val hooks: Map<String, AnalyticsPlayerAdapter.(Map<String, Any?>?) -> Unit> = mapOf(
            "player_present" to AnalyticsPlayerAdapter::onPresent,
            "player_loaded" to AnalyticsPlayerAdapter::onLoaded,
            "player_play" to AnalyticsPlayerAdapter::onPlay,
            "player_pause" to AnalyticsPlayerAdapter::onPause,
            "player_seek" to AnalyticsPlayerAdapter::onSeek,
            "player_seek_end" to AnalyticsPlayerAdapter::onSeekEnd,
            "player_buffering" to AnalyticsPlayerAdapter::onBuffering,
            "player_buffered" to AnalyticsPlayerAdapter::onBuffered,
            "player_complete" to AnalyticsPlayerAdapter::onComplete,
            "player_close" to AnalyticsPlayerAdapter::onClose,
            "player_resume" to AnalyticsPlayerAdapter::onResume,
            "player_error" to AnalyticsPlayerAdapter::onPlayerError,
            "player_ad_start" to AnalyticsPlayerAdapter::onAdStart,
            "player_ad_end" to AnalyticsPlayerAdapter::onAdEnd,
            "player_ad_break_start" to AnalyticsPlayerAdapter::onAdBreakStart,
            "player_ad_break_end" to AnalyticsPlayerAdapter::onAdBreakEnd,
        )
    }
}
