/*
 * Exposes QBKalturaTvPlayerView to React Native under the same "KalturaPlayerView" name as the
 * mobile manager. It forwards "entry" and "playableItem" to setPlayableItem, "playerState" to
 * setPlayerState and "onKeyChanged" to the view. Each created view gets a host lifecycle listener
 * that stops playback on host pause and restarts it on resume only if it had been playing. The
 * view's unregister closure is kept until onDropViewInstance runs it.
 */
package com.calletro.kalturaplugin.react.tv

import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.react.QuickBrickPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class QBKalturaTvPlayerManager(context: ReactApplicationContext) : SimpleViewManager<QBKalturaTvPlayerView>() {
    companion object {
        const val REACT_CLASS = "KalturaPlayerView"
        const val TAG = "KalturaPlayerManager"
    }

    /**
     * Holds one unregister closure per live view, removed and run in onDropViewInstance.
     */
    private val lifecycleListeners = HashMap<QBKalturaTvPlayerView, () -> Unit>()

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun onDropViewInstance(view: QBKalturaTvPlayerView) {
        lifecycleListeners.remove(view)?.invoke()
        super.onDropViewInstance(view)
    }



    /**
     * Unlike in the mobile manager, the exported bubbling events are built from the list in
     * VideoPlayerEvent.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        return QuickBrickPlayer.registerCallbackProps(VideoPlayerEvent.getListOfEvent())
    }

    @ReactProp(name = "playableItem")
    fun setPlayableItem(view: QBKalturaTvPlayerView, source: ReadableMap) {
        APLogger.warn(TAG,"Please use 'entry' property to pass the data")
        view.setPlayableItem(source)
    }

    @ReactProp(name = "entry")
    fun setEntry(view: QBKalturaTvPlayerView, source: ReadableMap) {
        view.setPlayableItem(source)
    }

    @ReactProp(name = "playerState")
    fun setPlayerState(view: QBKalturaTvPlayerView, state: String?) {

        view.setPlayerState(state)
    }

    /**
     * The map may be null and is passed to the view unchanged.
     */
    @ReactProp(name = "onKeyChanged")
    fun onKeyChanged(view: QBKalturaTvPlayerView, map: ReadableMap?) {
        view.onKeyChanged(map)
    }

    @ReactProp(name = "setSubtitlesLanguage")
    fun setSubtitlesLanguage(view: QBKalturaTvPlayerView, state: ReadableMap) {

    }

    @ReactProp(name = "showNativeSubtitles")
    fun setShowNativeSubtitles(view: QBKalturaTvPlayerView, show: Boolean?) {

    }

    @ReactProp(name = "seek")
    fun setSeek(view: QBKalturaTvPlayerView, seek: ReadableMap) {

    }

    override fun createViewInstance(context: ThemedReactContext): QBKalturaTvPlayerView {

        val view = QBKalturaTvPlayerView(context)
        val listener = object : LifecycleEventListener {
            private var playingAtPause = false
            override fun onHostResume() {
                // Resuming the host restarts only the playback that the host pause stopped.
                if (playingAtPause) view.getPlayer().setPlayWhenReady(true)
            }
            override fun onHostPause() {
                // getPlayer() is called again on every callback and, unlike the mobile view's
                // player, is used without a null check.
                playingAtPause = view.getPlayer().getPlayWhenReady()
                view.getPlayer().setPlayWhenReady(false)
            }
            override fun onHostDestroy() {
            }
        }
        context.addLifecycleEventListener(listener)
        lifecycleListeners[view] = { context.removeLifecycleEventListener(listener) }
        return view
    }
}
