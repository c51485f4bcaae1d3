/*
 * Connects a web page to native playback, storage, signing and purchases. BridgeFromJavaScript is
 * registered in configureWebView with this model as its target. Results and player events go back
 * through bridgeToJavaScript, whose scripts run on the main thread in the web view. attachView and
 * configureWebView must run first: until then, screen calls are skipped and scripts are dropped.
 * setPlayer swaps the player and moves the event listener with it. releasePlayer detaches the
 * player, analytics and purchase callback together.
 */
package com.drabelix.tvbridge.webview.viewmodel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.drabelix.player.base.AudioTrack
import com.drabelix.tvbridge.BR
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerFactoryBase
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import com.drabelix.player.exoplayer.PlayerExoPlayer
import com.drabelix.player.exoplayer.PlayerProxy
import com.drabelix.tvbridge.Flavor
import com.drabelix.tvbridge.bridge.BridgeFromJavaScript
import com.drabelix.tvbridge.bridge.BridgeToJavaScript
import com.drabelix.tvbridge.common.IapCallback
import com.drabelix.tvbridge.common.IapProduct
import com.drabelix.tvbridge.common.IapPurchase
import com.drabelix.tvbridge.common.IapService
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.utils.LocalStorage
import com.drabelix.tvbridge.jump.JumpAnalytics
import com.drabelix.tvbridge.webview.client.BridgeWebView
import com.drabelix.tvbridge.webview.client.BridgeWebViewClient
import com.drabelix.tvbridge.webview.model.AnalyticsPlaybackInfo
import com.drabelix.tvbridge.webview.model.ContentModel
import com.drabelix.tvbridge.webview.model.MediaEventType
import com.drabelix.tvbridge.webview.parser.SourceParser
import com.drabelix.tvbridge.webview.view.Mainview
import com.google.android.exoplayer2.ExoPlayer
import com.google.gson.Gson
import javax.inject.Inject

private const val TAG = "WebViewModel"

/**
 * State and actions behind the web view screen: the page with its JavaScript bridge, the player
 * behind the page, the page's storage, in-app purchases and Jump analytics.
 */
class WebViewModel @Inject constructor(
    private val context: Context,
    private val localStorage: LocalStorage,
    config: BridgeConfig,
    private val iapService: IapService,
    val playerFactory: PlayerFactoryBase
) : BaseObservable(), IapCallback, BridgeWebViewClient.BridgeWebViewClientCallback {

    companion object {
        /** The name under which the page reaches [BridgeFromJavaScript]. */
        const val JAVASCRIPT_INTERFACE = "Android"

        /**
         * Player events passed to the page by name. PLAYING also hides the black curtain first.
         */
        private val MEDIA_EVENTS = setOf(
            MediaEventType.TIME_UPDATE, MediaEventType.SEEKING, MediaEventType.SEEKED, MediaEventType.ERROR,
            MediaEventType.WAITING, MediaEventType.PLAYING, MediaEventType.ENDED, MediaEventType.PLAY,
            MediaEventType.PAUSE
        )
        /**
         * Any change to the track lists reaches the page as one TRACKS_CHANGED event. It carries
         * the full current audio and text track lists, not just the track that was added or
         * removed.
         */
        private val TRACK_EVENTS = setOf("addaudiotrack", "removeaudiotrack", "addtexttrack", "removetexttrack")

        /**
         * Finds the ExoPlayer for analytics. A PlayerProxy is unwrapped through its base, and any
         * other player, or null, gives null.
         */
        private val PlayerBase?.exoPlayer: ExoPlayer?
            get() = when (this) {
                is PlayerProxy -> base.exoPlayer
                is PlayerExoPlayer -> exoPlayer
                else -> null
            }
    }

    /**
     * Scripts are posted here because JavaScript interface calls run off the main thread, and a
     * WebView may only be used on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val jumpAnalytics = JumpAnalytics()
    private var mainview: Mainview? = null
    private var webView: WebView? = null
    private var player: PlayerBase? = null
    private var appUrl: String? = null
    /**
     * Set by pausePlayer only when the player was playing, and cleared by resumePlayer. A player
     * that was already paused therefore stays paused through a pause/resume pair.
     */
    private var resumeOnStart = false

    /**
     * The web view is read when the posted task runs, so a script sent while no web view is set is
     * dropped.
     */
    private val bridgeToJavaScript = BridgeToJavaScript(config) { script ->
        mainHandler.post { webView?.loadUrl(script) }
    }

    /**
     * Receives every player event, since setPlayer subscribes with Event.ALL. Events in neither
     * set are ignored.
     */
    private val playerListener = EventListener { event ->
        val player = player ?: return@EventListener
        when (event.eventName) {
            in MEDIA_EVENTS -> {
                if (event.eventName == MediaEventType.PLAYING) mainview?.setBlackCurtainVisibility(View.GONE)
                bridgeToJavaScript.bridgeAndroidToJavaScript_MediaEvent(event.eventName)
            }
            in TRACK_EVENTS -> bridgeToJavaScript.bridgeAndroidToJavaScript_MediaTrackEvent(
                MediaEventType.TRACKS_CHANGED, player.audioTracks, player.textTracks
            )
        }
    }

    /**
     * The callback is set before initialize, so any result that initialize produces already
     * reaches this model.
     */
    init {
        iapService.setCallback(this)
        iapService.initialize()
    }

    /**
     * Not bindable itself. Each set tells the binding that urlSetterVisibility changed, and that
     * getter maps the flag to VISIBLE or GONE.
     */
    var urlSetterVisible: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.urlSetterVisibility)
        }

    @get:Bindable
    val urlSetterVisibility: Int
        get() = if (urlSetterVisible) View.VISIBLE else View.GONE

    /** Position in milliseconds */
    val currentPosition: Double
        get() = player?.currentTime ?: 0.0

    /** Duration in milliseconds */
    val duration: Double
        get() = player?.duration ?: 0.0

    /**
     * Null both when there is no player and when none is selected.
     */
    val audioTrack: AudioTrack?
        get() = player?.selectedAudioTrack

    val subtitleTrack: TextTrack?
        get() = player?.selectedTextTrack

    fun attachView(view: Mainview) {
        mainview = view
    }

    /**
     * Must run before the page loads. The client reports to this model, and the interface object
     * is exposed to page scripts as window.Android.
     */
    @SuppressLint("JavascriptInterface")
    fun configureWebView(webView: BridgeWebView) {
        this.webView = webView
        webView.webViewClient = BridgeWebViewClient(this)
        webView.addJavascriptInterface(BridgeFromJavaScript(this), JAVASCRIPT_INTERFACE)
    }

    /**
     * Moves the listener from the old player to the new one, so events never come from two
     * players. Passing null only detaches, as releasePlayer does.
     */
    fun setPlayer(player: PlayerBase?) {
        this.player?.removeEventListener(Event.ALL, playerListener)
        this.player = player
        player?.addEventListener(Event.ALL, playerListener)
    }

    fun setAppUrl(url: String) {
        appUrl = url
    }

    fun onClickGo() {
        // With no address there is nothing to load, so the editor stays.
        if (appUrl.isNullOrBlank()) return
        urlSetterVisible = false
        mainview?.hideKeyboard()
        mainview?.loadUrl(appUrl)
    }

    fun sendKeyCode(keyCode: Int, keyEvent: String) {
        bridgeToJavaScript.bridgeAndroidToJavaScript_KeyEvent(keyCode, keyEvent)
    }

    /**
     * Keys the page did not consume are only logged, never handled natively.
     */
    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        Log.v(TAG, "Key not handled by the page: $event")
    }

    // region player

    fun setVideo(model: ContentModel) {
        // Round-trips the model through Gson JSON into SourceParser. A null result stops here,
        // before the player or analytics are touched.
        val source = SourceParser.stringToJson(Gson().toJson(model)) ?: return
        // The source is set before load so that load uses it. With no player the source is
        // discarded, yet analytics below is still updated, with null.
        player?.run {
            this.source = source
            load()
        }
        // exoPlayer also accepts a null player and returns null, so analytics gets no player
        // unless the player is ExoPlayer-backed.
        jumpAnalytics.setVideoPlayer(player.exoPlayer)
    }

    fun startPlayer() {
        player?.play()
    }

    fun pausePlayer() {
        // Example: while playing, pausing sets the flag and resumePlayer plays again. When already
        // paused, the flag is false and resumePlayer does nothing.
        resumeOnStart = player?.playing == true
        player?.pause()
    }

    /** Plays again only when the last [pausePlayer] paused a playing player. */
    fun resumePlayer() {
        if (resumeOnStart) player?.play()
        // Cleared so that a second resume without a new pause does not restart playback.
        resumeOnStart = false
    }

    fun stopPlayer() {
        // The curtain covers the video before stopping. It is hidden again on the next PLAYING
        // event.
        mainview?.setBlackCurtainVisibility(View.VISIBLE)
        player?.stop()
    }

    /**
     * Detaches the listener, analytics and purchase callback, then releases the factory. Purchase
     * results that come after this no longer reach this model.
     */
    fun releasePlayer() {
        setPlayer(null)
        jumpAnalytics.setVideoPlayer(null)
        iapService.setCallback(null)
        playerFactory.release()
    }

    /** [position] is in milliseconds. */
    fun seekToPosition(position: Double) {
        player?.seek(position)
    }

    /**
     * A player counts as in use while it has a source, playing or not. setVideo gives it one.
     */
    fun isInPlayer(): Boolean = player?.source != null

    fun isPlayerPlaying(): Boolean = player?.playing == true

    fun setAudioTrack(track: AudioTrack?) {
        player?.audioTrack = track
    }

    /** Null selects the default track. */
    fun setSubtitleTrack(track: TextTrack?) {
        player?.textTrack = track
    }

    fun setSubtitlesVisibility(visible: Boolean) {
        // Showing subtitles selects the default track with null. Hiding them selects a track with
        // id text_off and kind EMPTY instead, since null already means default.
        setSubtitleTrack(if (visible) null else TextTrack { id = "text_off"; kind = TrackKind.EMPTY })
    }

    fun setPlaybackInfo(playbackInfo: AnalyticsPlaybackInfo) {
        jumpAnalytics.setPlaybackInfo(playbackInfo)
    }

    // endregion

    // region screen

    fun abandonAudioFocus() {
        mainview?.abandonAudioFocus()
    }

    /**
     * With no view attached, the request counts as failed.
     */
    fun requestAudioFocus(): Int = mainview?.requestAudioFocus() ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED

    fun onBackPressed() {
        mainview?.onBackPressed()
    }

    fun enableFullScreen() {
        mainview?.goFullscreen()
    }

    fun disableFullScreen(width: Int, height: Int, left: Int, top: Int) {
        mainview?.exitFullscreen(width, height, left, top)
    }

    fun showMessage(message: String) {
        mainview?.showMessage(message)
    }

    // endregion

    // region storage and signing

    fun getFromLocalStorage(key: String?): String? = localStorage.getFromLocalStorage(key)

    fun saveToLocalStorage(key: String?, value: String?) {
        localStorage.saveCookieJson(key, value)
    }

    fun removeFromLocalStorage(key: String?) {
        localStorage.removeFromLocalStorage(key)
    }

    /**
     * Null data gives null without signing. Otherwise Flavor signs with the application context.
     */
    fun signData(dataJson: String?): String? = dataJson?.let { Flavor().signData(context.applicationContext, it) }

    // endregion

    // region in-app purchases

    fun getIapProductDetails(skus: List<String>) {
        iapService.getProducts(skus)
    }

    /** Asks the screen to start the purchase, which comes back through the activity overload. */
    fun launchIapPurchase(sku: String?) {
        // A null sku starts nothing.
        sku?.let { mainview?.launchIapPurchase(it) }
    }

    fun launchIapPurchase(activity: Activity, sku: String) {
        iapService.purchase(activity, sku)
    }

    fun acknowledgeIapReceipt(receipt: String) {
        iapService.acknowledgeReceipt(receipt)
    }

    fun checkNewPurchases() {
        iapService.checkNewPurchases()
    }

    /**
     * Errors reach the page with their message, or with the exception's class name when the
     * message is null, so the reason is never null.
     */
    private val Exception.reason: String
        get() = message ?: javaClass.simpleName

    override fun getProductsFinished(result: List<IapProduct>, missing: List<String>) {
        // Both lists go to the page as JSON arrays: the products found, and the requested skus
        // that were missing.
        bridgeToJavaScript.bridgeIAPGetProductDataSuccess(Gson().toJson(result), Gson().toJson(missing))
    }

    override fun getProductsFinished(exception: Exception) {
        bridgeToJavaScript.bridgeIAPGetProductDataFail(exception.reason)
    }

    override fun purchaseFinished(result: IapPurchase) {
        bridgeToJavaScript.bridgeAndroidToJavaScript_IAPValidationSuccess(result.userId, result.receipt, result.sku)
    }

    override fun purchaseFinished(exception: Exception) {
        bridgeToJavaScript.bridgeAndroidToJavaScript_IAPValidationError(exception.reason)
    }

    override fun acknowledgeReceiptFinished(exception: Exception?) {
        // Only a failure is reported. A successful acknowledgement sends nothing to the page.
        exception?.let { bridgeToJavaScript.bridgeAndroidToJavaScript_IAPValidationError(it.reason) }
    }

    override fun checkNewPurchasesFinished(result: List<IapPurchase>) {
        // Each purchase found is reported exactly as a new purchase would be, one success message
        // per purchase. An empty list sends nothing.
        result.forEach { purchaseFinished(it) }
    }

    override fun checkNewPurchasesFinished(exception: Exception) {
        // The page is not told of this failure; it is only logged.
        Log.w(TAG, "Checking new purchases failed: ${exception.reason}")
    }

    // endregion
}
