/*
 * Deserializes an analytics JSON string into AnalyticsPlaybackInfo, matching keys to its property
 * names.
 */
package com.drabelix.tvbridge.webview.parser

import com.google.gson.Gson
import com.drabelix.tvbridge.webview.model.AnalyticsPlaybackInfo

object PlaybackInfoParser {
    fun parse(serialized: String?): AnalyticsPlaybackInfo {
        return Gson().fromJson(serialized, AnalyticsPlaybackInfo::class.java)
    }
}
