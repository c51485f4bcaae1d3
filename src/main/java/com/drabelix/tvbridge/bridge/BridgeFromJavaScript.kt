/*
 * Exposes methods that page JavaScript in a WebView calls to drive a native player, local storage,
 * audio focus, layout and in-app purchases, and forwards each call to a WebViewModel. Commands
 * that change state are posted to the main thread through launch and return at once, so their
 * effects land later and in posting order. Queries that read player state go through runBlocking,
 * which also posts to the main thread but waits briefly and falls back to a default such as 0,
 * false or null when no answer comes in time. A few methods skip the handler and call the model on
 * the calling thread.
 */
package com.drabelix.tvbridge.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.JsonObject
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import com.drabelix.tvbridge.webview.parser.ContentModelParser
import com.drabelix.tvbridge.webview.parser.DeviceInfoParser
import com.drabelix.tvbridge.webview.parser.PlaybackInfoParser
import com.drabelix.tvbridge.webview.parser.TrackJsonModelParser
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class BridgeFromJavaScript (private val viewModel: WebViewModel) {
    companion object {
        const val LOG_TAG = "JavaScriptBridge"

        /**
         * JSON with only a type field, returned to the page when no audio or subtitle track is
         * selected, so the page gets an object rather than null.
         */
        val DISABLED_AUDIO_TRACK = JsonObject().apply {
            addProperty("type", "audio")
        }.toString()

        val DISABLED_SUBTITLE_TRACK = JsonObject().apply {
            addProperty("type", "subtitles")
        }.toString()
    }

    /**
     * Every launch and runBlocking block goes through this one main-looper handler, so a command
     * posted before a query is applied before that query reads state.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Fire-and-forget: the caller gets no result and no signal when the block has run.
     */
    private fun launch(block: () -> Unit) {
        handler.post(block)
    }

    // Runs the block on the main thread and waits up to 100 ms for its result.
    private fun <T> runBlocking(logName: String, block: () -> T): T? {
        // Must not be called on the main thread: the posted block could not run until this method
        // returned, so the wait would always time out.
        val latch = CountDownLatch(1)
        var result: T? = null

        handler.post {
            result = block()
            latch.countDown()
        }

        try {
            // A timeout is turned into an InterruptedException so it shares the catch with a real
            // interrupt, and both yield null. To callers that supply a default, a block that
            // itself returns null looks the same as a timeout.
            if (!latch.await(100, TimeUnit.MILLISECONDS)) throw InterruptedException()
            Log.v(LOG_TAG, "$logName $result")
        } catch (e: InterruptedException) {
            result = null
            Log.v(LOG_TAG, "$logName TIMEOUT")
        }

        return result
    }

    @JavascriptInterface
    fun bridgeGetHistoricPurchases(): String? {
        return ""
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_AbandonAudioFocus() {
        launch {
            viewModel.abandonAudioFocus()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName", "unused")
    fun bridgeJavaScriptToAndroid_Back() {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_Back")
            viewModel.onBackPressed()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_FullScreenVideo() {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_FullScreenVideo")

            viewModel.requestAudioFocus()
            viewModel.enableFullScreen()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetCurrentDateTime(): String? {
        // Uses the default pattern and locale of SimpleDateFormat, so the text format depends on
        // device settings.
        return SimpleDateFormat().format(Date())
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetCurrentTime(): Int {
        return runBlocking("bridgeJavaScriptToAndroid_GetCurrentTime") {
            // Position is treated as milliseconds, and rounding followed by integer division
            // truncates to whole seconds. For example, 12345.6 rounds to 12346 and becomes 12. A
            // timeout returns 0.
            viewModel.currentPosition.roundToInt() / 1000
        } ?: 0
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetCurrentTimeFloat(): Float {
        return runBlocking("bridgeJavaScriptToAndroid_GetCurrentTimeFloat") {
            // Keeps the fraction: 12345.6 becomes about 12.3456 seconds.
            viewModel.currentPosition.toFloat() / 1000
        } ?: 0.0f
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetDeviceInfo(): String? {
        return DeviceInfoParser.getDeviceInfoParsed()
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetFromLocalStorage(key: String?): String? {
        return runBlocking("bridgeJavaScriptToAndroid_GetFromLocalStorage") {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_GetFromLocalStorage")
            // Because saves and removals are posted to the same handler, one posted before this
            // read is applied before the value is fetched.
            viewModel.getFromLocalStorage(key)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_GetTotalTime(): Int {
        return runBlocking("bridgeJavaScriptToAndroid_GetTotalTime") {
            viewModel.duration.roundToInt() / 1000
        } ?: 0
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_IsInPlayer(): Boolean {
        return runBlocking("bridgeJavaScriptToAndroid_IsInPlayer") {
            viewModel.isInPlayer()
        } ?: false
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_IsPlaying(): Boolean {
        return runBlocking("bridgeJavaScriptToAndroid_IsPlaying") {
            viewModel.isPlayerPlaying()
        } ?: false
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_Message(messageString: String) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_Message - messageString: $messageString")
            viewModel.showMessage(messageString)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_PauseVideo() {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_PauseVideo")
            viewModel.pausePlayer()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_PlayVideo() {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_PlayVideo")
            // Audio focus is requested before the player starts; StopVideo abandons focus before
            // stopping.
            viewModel.requestAudioFocus()
            viewModel.startPlayer()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_RemoveFromLocalStorage(key: String?) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_RemoveFromLocalStorage")
            viewModel.removeFromLocalStorage(key)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_RequestAudioFocus(): Int {
        return runBlocking("bridgeJavaScriptToAndroid_RequestAudioFocus") {
            // Returns the model's focus result, or 0 when the main thread does not answer within
            // the wait.
            viewModel.requestAudioFocus()
        } ?: 0
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SaveToLocalStorage(key: String?, value: String?) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SaveToLocalStorage")
            viewModel.saveToLocalStorage(key, value)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SeekTo(seconds: Int) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SeekTo($seconds)")
            // Converts whole seconds from the page to milliseconds as a Double, e.g. 90 becomes
            // 90000.0.
            viewModel.seekToPosition(seconds * 1000.0)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SetAudioTrack(trackJson: String?) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetAudioTrack ${trackJson ?: "(none)"}")

            viewModel.setAudioTrack(TrackJsonModelParser.audioFromJson(trackJson))
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SetPlaybackInfo(playbackInfo: String) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetPlaybackInfo($playbackInfo)")

            viewModel.setPlaybackInfo(PlaybackInfoParser.parse(playbackInfo))
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SetTrack(trackJson: String) {
        launch {
            // Three inputs are told apart. An empty string passes null to select the default
            // track. The literal text "false" builds a placeholder track with id text_off and kind
            // EMPTY to turn subtitles off. Anything else is parsed as track JSON.
            val track: TextTrack?
            if (trackJson == "") {
                Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetTrack empty => DEFAULT")
                track = null
            } else if (trackJson == "false") {
                Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetTrack false => DISABLED")
                track = TextTrack.Builder().apply {
                    id = "text_off"
                    kind = TrackKind.EMPTY
                }.build()
            } else {
                Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetTrack $trackJson")
                track = TrackJsonModelParser.textFromJson(trackJson)
            }
            viewModel.setSubtitleTrack(track)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SetVideoLayout(width: Int, height: Int, left: Int, top: Int) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_PartialScreenVideo $width $height $left $top")

            viewModel.disableFullScreen(width, height, left, top)
        }
    }

    @JavascriptInterface
    fun bridgeJavaScriptToAndroid_SetVideoPath(jsonString: String) {
        // This overload posts a block that calls the two-argument version, which posts again, so
        // the work runs two main-loop turns later with no MIME type.
        launch {
            bridgeJavaScriptToAndroid_SetVideoPath(jsonString, null)
        }
    }

    @JavascriptInterface
    fun bridgeJavaScriptToAndroid_SetVideoPath(jsonString: String, mimeType: String?) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_SetVideoPath = $jsonString")
            try {
                // The player is stopped before parsing, so even malformed JSON, which is caught
                // below and only logged, leaves playback stopped.
                viewModel.stopPlayer()
                val model = ContentModelParser.stringToJson(jsonString)
                // The MIME type is matched by substring in this order and overwrites any stream
                // type the parser set; a null or unmatched type sets it to null. For example,
                // "application/dash+xml; codecs=x" gives "mpd". The ?. skips the assignment when
                // parsing returned null.
                model?.streamType = when {
                    mimeType == null -> null
                    mimeType.contains("application/dash+xml") -> "mpd"
                    mimeType.contains("application/vnd.apple.mpegurl") -> "m3u8"
                    mimeType.contains("video/mp4") -> "mp4"
                    mimeType.contains("application/vnd.ms-sstr+xml") -> "ism"
                    mimeType.contains("audio/mpeg") -> "mp3"
                    else -> null
                }

                // Content without a stream URL is dropped without notice, and the player stays
                // stopped.
                if (model?.streamUrl != null) {
                    viewModel.setVideo(model)
                }

            } catch (e: Exception) {
                Log.v(LOG_TAG, "bridgeJavaScriptToAndroid_SetVideoPathError - ${e.message}")
            }
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_SignData(dataJson: String?): String? {
        // Runs directly on the calling thread rather than through the handler and returns whatever
        // the model returns.
        return viewModel.signData(dataJson)
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_StopVideo() {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_StopVideo")
            viewModel.abandonAudioFocus()
            viewModel.stopPlayer()
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_getCurrentAudioTrack(): String? {
        return runBlocking("bridgeJavaScriptToAndroid_getCurrentAudioTrack") {
            // A missing audio track is reported as DISABLED_AUDIO_TRACK, but a timeout still
            // returns null to the page.
            viewModel.audioTrack?.let { TrackJsonModelParser.toJson(it) } ?: DISABLED_AUDIO_TRACK
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_getCurrentSubtitleTrack(): String? {
        return runBlocking("bridgeJavaScriptToAndroid_getCurrentSubtitleTrack") {
            viewModel.subtitleTrack?.let { TrackJsonModelParser.toJson(it) } ?: DISABLED_SUBTITLE_TRACK
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeJavaScriptToAndroid_getInAppProductDetail(skus: Array<String>) {
        Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_getProductDetail SKU: ${Arrays.toString(skus)}")
        // Not posted to the handler: the product lookup starts on the calling thread, and no
        // result is returned here.
        viewModel.getIapProductDetails(skus.toList())
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    @Deprecated("")
    fun bridgeJavaScriptToAndroid_setNativeSubtitlesEnabled(subtitlesEnabled: Boolean) {
        launch {
            Log.d(LOG_TAG, "bridgeJavaScriptToAndroid_setNativeSubtitlesEnabled($subtitlesEnabled)")
            viewModel.setSubtitlesVisibility(subtitlesEnabled)
        }
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeReceiptAmazonIAPValidated(receiptId: String?) {
        // Delegates unchanged to bridgeReceiptIAPValidated; the next method likewise delegates to
        // bridgeReceiptIAPValidation.
        bridgeReceiptIAPValidated(receiptId)
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeReceiptAmazonIAPValidation(sku: String?) {
        bridgeReceiptIAPValidation(sku)
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeReceiptIAPValidated(receiptId: String?) {
        Log.d(LOG_TAG, "bridgeReceiptIAPValidated receiptId=$receiptId")
        // A null receipt id is passed on as an empty string. This also runs on the calling thread
        // rather than through the handler.
        viewModel.acknowledgeIapReceipt(receiptId ?: "")
    }

    @JavascriptInterface
    @Suppress("FunctionName")
    fun bridgeReceiptIAPValidation(sku: String?) {
        launch {
            Log.d(LOG_TAG, "bridgeReceiptIAPValidation")
            // Starting a purchase is posted to the main thread, unlike acknowledging a receipt,
            // which is not.
            viewModel.launchIapPurchase(sku)
        }
    }
}
