/*
 * Builds small JavaScript programs that create and dispatch DOM events, and hands each one to the
 * executeJavaScript function supplied by the caller. Every public method logs, builds one
 * self-invoking function inside a "javascript:" string, and calls executeJavaScript exactly once.
 * Each event type is a configured prefix followed by an event name. Key events go to the focused
 * element, or to the document when nothing has focus; media and IAP events go to the document.
 * String values placed inside single-quoted literals pass through escapeJs first, while event
 * names, key codes and the two SKU lists are inserted exactly as given.
 */
package com.drabelix.tvbridge.bridge

import android.util.Log
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.webview.parser.TrackJsonModelParser

/**
 * Log tag used by every message in this class.
 */
private const val TAG = "JavaScriptBridge"

/**
 * Class implementing the Android -> JavaScript (WebView) bridge.
 */
class BridgeToJavaScript(
    config: BridgeConfig,
    private val executeJavaScript: (String) -> Unit
) {

    /**
     * The three prefixes are read once, at construction. For example, prefix "tv." with event
     * "play" gives the event type "tv.play".
     */
    private val keyEventPrefix = config.keyEventPrefix
    private val mediaEventPrefix = config.mediaEventPrefix
    private val iapEventPrefix = config.iapEventPrefix

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private fun String.escapeJs(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    fun bridgeAndroidToJavaScript_KeyEvent(keyCode:Int, keyEvent: String) {
        /**
         * Go through the javascript native bridge and inject a custom key event in JavaScript.
         * Both the keyCode and the 'which' property of the event are set.
         */
        Log.d(TAG, "bridgeAndroidToJavaScript_KeyEvent keyCode = $keyCode, " +
                "keyEvent = $keyEvent")
        // initEvent(type, true, true) makes the event bubble and lets it be cancelled, so handlers
        // on ancestors of the active element also receive it.
        executeJavaScript("javascript:" +
                "((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + keyEventPrefix + keyEvent + "',true,true);" +
                    "evt.keyCode=" + keyCode + ";" +
                    "evt.which=" + keyCode + ";" +
                    "(document.activeElement?document.activeElement:document).dispatchEvent(evt);" +
                "})())")
    }

    /**
     * Sends a plain media event with no payload; keyEvent and mediaEvent names are not escaped, so
     * they must not contain a single quote.
     */
    fun bridgeAndroidToJavaScript_MediaEvent(mediaEvent: String) {
        /* Trigger a media event. */
        Log.d(TAG, "bridgeAndroidToJavaScript_MediaEvent $mediaEventPrefix$mediaEvent")
        executeJavaScript("javascript:" +
                "((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + mediaEventPrefix + mediaEvent + "',true,true);" +
                    "document.dispatchEvent(evt);" +
                "})())")
    }

    /**
     * The tracks reach JavaScript as a string on evt.tracks, not as an object, so listeners must
     * parse it themselves.
     */
    fun bridgeAndroidToJavaScript_MediaTrackEvent(mediaEvent: String,
                                                   audioTracks: List<AudioTrack>,
                                                   textTracks: List<TextTrack>) {
        /* Trigger a media event carrying the available tracks. */
        val tracks = TrackJsonModelParser.toJson(audioTracks, textTracks)
        Log.d(TAG, tracks)
        // escapeJs doubles every backslash in the JSON, so the JavaScript literal evaluates back
        // to the original JSON text. For example, a JSON \" becomes \\" in the script and reads as
        // \" again in the browser.
        val script = "javascript:((function dispatchEvent(){var evt = " +
                "document.createEvent('Events');evt.initEvent('" +
                mediaEventPrefix + mediaEvent + "',true,true);evt" +
                ".tracks='" + tracks.escapeJs() + "';document.dispatchEvent(evt);})())"
        // Logs the whole script at verbose level, tracks included, for debugging the exact text
        // that runs.
        Log.v(TAG, script)
        executeJavaScript(script)
    }

    /**
     * okSkus and badSkus are inserted without quotes or escaping, so they are evaluated as
     * JavaScript expressions. For example, the text ["a"] becomes an array on evt.okSkus.
     */
    fun bridgeIAPGetProductDataSuccess(okSkus: String, badSkus: String) {
        Log.d(TAG, "bridgeIAPGetProductDataSuccess ok=$okSkus bad=$badSkus")
        executeJavaScript("javascript:((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + iapEventPrefix + "onInAppProductDetailSuccess',true,true);" +
                    "evt.okSkus=" + okSkus + ";" +
                    "evt.badSkus=" + badSkus + ";" +
                    "document.dispatchEvent(evt);" +
                "})())")
    }

    /**
     * The failure reason is escaped and set as evt.message on an onInAppProductDetailError event.
     */
    fun bridgeIAPGetProductDataFail(reason:String) {
        Log.d(TAG, "bridgeIAPGetProductDataFail")
        executeJavaScript("javascript:((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + iapEventPrefix + "onInAppProductDetailError',true,true);" +
                    "evt.message='" + reason.escapeJs() + "';" +
                    "document.dispatchEvent(evt);" +
                "})())")
    }

    /**
     * All three values are escaped separately and set as string properties on one iapSuccess
     * event.
     */
    fun bridgeAndroidToJavaScript_IAPValidationSuccess(userId: String, receiptId: String, sku: String) {
        Log.d(TAG, "bridgeAndroidToJavaScript_IAPValidationSuccess sku=$sku receiptId=$receiptId")
        executeJavaScript("javascript:((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + iapEventPrefix + "iapSuccess',true,true);" +
                    "evt.userId='" + userId.escapeJs() + "';" +
                    "evt.receiptId='" + receiptId.escapeJs() + "';" +
                    "evt.sku='" + sku.escapeJs() + "';" +
                    "document.dispatchEvent(evt);" +
                "})())")
    }

    /**
     * The message is escaped and sent on an iapError event.
     */
    fun bridgeAndroidToJavaScript_IAPValidationError(message: String) {
        Log.d(TAG, "bridgeAndroidToJavaScript_IAPValidationError")
        executeJavaScript("javascript:((function dispatchEvent()" +
                "{" +
                    "var evt = document.createEvent('Events');" +
                    "evt.initEvent('" + iapEventPrefix + "iapError',true,true);" +
                    "evt.message='" + message.escapeJs() + "';" +
                    "document.dispatchEvent(evt);" +
                "})())")
    }
}
