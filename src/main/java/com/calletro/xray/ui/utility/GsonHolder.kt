package com.calletro.xray.ui.utility

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Object to create the `Gson` instance once and reuse the same instance
 * in all the places of this module usages.
 */
internal object GsonHolder {
    /**
     * Built on first access and shared afterwards; NaN and Infinity are written rather than
     * rejected, and HTML characters stay unescaped.
     */
    val gson: Gson by lazy {
        GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .disableHtmlEscaping()
            .create()
    }
}
