package com.drabelix.tvbridge.configuration

/**
 * Gson fills these fields from the "drm" object of the configuration JSON. Absent keys keep the
 * false defaults.
 */
class Drm {
    /**
     * When true - ExoPlayer will support multiple DRM sessions at the same time
     */
    var isMultiSessionEnabled: Boolean = false

    /**
     * In some cases you want to process the DRM callback on the WebView side
     */
    private var overrideDrmCallback: Boolean = false

    /**
     * Return true when we have to process the DRM callback the WebView side
     */
    fun shouldOverrideDrmCallback(): Boolean = overrideDrmCallback
}
