package com.drabelix.tvbridge.configuration

/**
 * Here is the configuration class, the values for the configuration are located in the res/raw/configuration.json
 */

class BridgeConfig {
    /**
     * The IP or domain of web server, it could be localhost, `http://127.0.0.1` or `http://192.168.1.100`
     */
    var baseUrl: String = "http://portal.example/"

    // When true - allows you to change the baseURL on the fly
    var customizableUrl: Boolean = false

    // User Agent tuning options
    var userAgent: UserAgent = UserAgent()

    /**
     * You can use any symbol or word to be a prefix for the keyboard event
     */
    var keyEventPrefix: String = ""

    /**
     * You can use any symbol or word to be a prefix for the media event
     */
    var mediaEventPrefix: String = ""


    /**
     * You can use any symbol or word to be a prefix for the in-app purchase event
     */
    var iapEventPrefix: String = ""

    /**
     * When true - we start the video with its high quality
     */
    var startWithHighVideoQuality: Boolean = false

    /**
     * DRM settings of the player
     */
    var drm: Drm = Drm()

    /**
     * Name of the player app to use
     */
    var playerAppName: String? = null

    /**
     * Nothing in the shown code reads this flag, and Gson sets it only when the JSON names it.
     * Like every field here, its default stays when the key is absent.
     */
    var isEnabledTouchSound: Boolean = false

    /**
     * THEOplayer license; when set, the THEOplayer engine is used
     */
    var theoLicense: String = ""

    /**
     * NPAW account code; when set (and no THEOplayer license is), the NPAW-instrumented
     * ExoPlayer engine is used
     */
    var npawAccount: String = ""
}
