/*
 * Plain holder for analytics playback data, filled by Gson in PlaybackInfoParser from a JSON
 * string.
 */
package com.drabelix.tvbridge.webview.model

import com.google.gson.JsonObject

class AnalyticsPlaybackInfo {
    // analytics
    var id: String? = null
    var userInfo: JsonObject? = null      // optional
    var contentInfo: JsonObject? = null   // optional
    var name: String? = null              // optional
}
