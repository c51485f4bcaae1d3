/*
 * Exposes QBKalturaMobilePlayerView to React Native as "KalturaPlayerView" and forwards each
 * JavaScript prop to a matching method on the view. The "entry", "playableItem" and "src" props
 * all load media; the last two also log a warning, and "src" goes through setSource instead of
 * setPlayableItem. createViewInstance ties each view to a host lifecycle listener that stops
 * playback when the host pauses and restarts it on resume. It also stores an unregister closure
 * per view, which onDropViewInstance runs so that a dropped view no longer receives host lifecycle
 * callbacks.
 */
package com.calletro.kalturaplugin.react.mobile

import android.util.Log
import com.calletro.kalturaplugin.quickbrickInterface.QuickBrickPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class QBKalturaMobilePlayerManager(context: ReactApplicationContext) : SimpleViewManager<QBKalturaMobilePlayerView>() {
    companion object {
        const val REACT_CLASS = "KalturaPlayerView"
        const val TAG = "KalturaPlayerManager"
    }

    /**
     * Keyed by view, filled in createViewInstance and emptied in onDropViewInstance; each value
     * removes that view's listener from the context it was added to.
     */
    private val lifecycleListeners = HashMap<QBKalturaMobilePlayerView, () -> Unit>()

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun onDropViewInstance(view: QBKalturaMobilePlayerView) {
        // remove hands back the stored closure, so the listener is unregistered once; a view with
        // no entry is skipped by the null-safe call.
        lifecycleListeners.remove(view)?.invoke()
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "rate")
    fun setRate(view: QBKalturaMobilePlayerView, rate: Double) {
        view.setVideoRate(rate.toFloat())
    }

    /**
     * The time arrives in seconds and is converted to milliseconds with truncation: 12.5 becomes
     * 12500 and 1.0005 becomes 1000. A map without "time" is ignored.
     */
    @ReactProp(name = "seek")
    fun setSeek(view: QBKalturaMobilePlayerView, seek: ReadableMap) {
        if (seek.hasKey("time") ) {
            val time = seek.getDouble("time") // in sec
            view.playerSeekTo((time * 1000).toLong())
        }
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        return QuickBrickPlayer.registerCallbackProps()
    }

    @ReactProp(name = "playableItem")
    fun setPlayableItem(view: QBKalturaMobilePlayerView, source: ReadableMap) {
        APLogger.warn(TAG,"Please use 'entry' property to pass the data")
        view.setPlayableItem(source)
    }

    @ReactProp(name = "entry")
    fun setEntry(view: QBKalturaMobilePlayerView, source: ReadableMap) {
        Log.d("Acme Player Manager", "setEntry ${source.toHashMap()}" )
        view.setPlayableItem(source)
    }

    @ReactProp(name = "playerState")
    fun setPlayerState(view: QBKalturaMobilePlayerView, state: String?) {

        view.setPlayerState(state)
    }

    @ReactProp(name = "inline")
    fun setInline(view: QBKalturaMobilePlayerView, inline: Boolean) {
        view.setInline(inline)
    }



    /**
     * Shares the name setPlayerState with the "playerState" setter and is told apart by its
     * parameter type. A null value leaves playback as it is, true pauses and false plays.
     */
    @ReactProp(name = "paused")
    fun setPlayerState(view: QBKalturaMobilePlayerView, paused: Boolean?) {
        paused?.let {
            if (it) {
                view.pause()
            } else {
                view.play()
            }
        }
    }

    @ReactProp(name = "src")
    fun setSrc(view: QBKalturaMobilePlayerView, source: ReadableMap) {
        APLogger.warn(TAG,"Please use 'entry' property to pass the data")
        view.setSource(source)
    }

    @ReactProp(name = "onKeyChanged")
    fun onKeyChanged(view: QBKalturaMobilePlayerView, map: ReadableMap?) {
    }

    @ReactProp(name = "subtitlesLanguage")
    fun setSubtitlesLanguage(view: QBKalturaMobilePlayerView, lang: String) {
       view.showSubtitlesLanguage(lang)
    }

    @ReactProp(name = "audioTrackLanguage")
    fun setAudioTrackLanguage(view: QBKalturaMobilePlayerView, lang: String) {
        view.setAudioLanguage(lang)
    }

    @ReactProp(name = "showNativeSubtitles")
    fun setShowNativeSubtitles(view: QBKalturaMobilePlayerView, show: Boolean?) {
        show?.let {
            view.showNativeSubtitles(show)
        }
    }

    @ReactProp(name = "nowPlayingEnabled")
    fun setNowPlaying(view: QBKalturaMobilePlayerView, enabled: Boolean) {
        view.setNowPlaying(enabled)
    }

    override fun createViewInstance(context: ThemedReactContext): QBKalturaMobilePlayerView {


        val view = QBKalturaMobilePlayerView(context)
        val listener = object : LifecycleEventListener {
            private var playingAtPause = false
            override fun onHostResume() {
                // Resuming the host restarts only the playback that the host pause stopped.
                if (playingAtPause) view.player?.setPlayWhenReady(true)

            }
            override fun onHostPause() {
                // The play-when-ready flag is recorded before it is cleared. A view with no player
                // counts as not playing, so a later resume will not start it.
                playingAtPause = view.player?.getPlayWhenReady() == true
                view.player?.setPlayWhenReady(false)
            }
            override fun onHostDestroy() {
            }
        }
        context.addLifecycleEventListener(listener)
        // The closure captures both the context and the listener, so unregistering later needs
        // nothing else.
        lifecycleListeners[view] = { context.removeLifecycleEventListener(listener) }
        return view
    }
}
