/*
 * On TV devices only, this holds playback back while the host activity is paused. attach registers
 * the tracker as a lifecycle observer of the activity behind a React Native view. ON_PAUSE then
 * clears allowPlayback and ON_RESUME sets it again. The ExoPlayer returned by wrap reads that flag
 * before starting playback. Off TV, attach and detach do nothing and wrap returns the player
 * unchanged. The flag only changes after attach, and detach stops the updates.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlayer

class MediaSessionTracker : LifecycleObserver {
    @JvmField
    var allowPlayback = true

    fun attach(view: View) {
        if (!OSUtil.isTv()) {
            return
        }

        findActivity(view)?.let {
            // Lifecycle observers must be added and removed on the main thread, so the call is
            // posted there.
            it.runOnUiThread { it.lifecycle.addObserver(this) }
        }
    }

    fun detach(view: View) {
        if (!OSUtil.isTv()) {
            return
        }

        findActivity(view)?.let {
            it.runOnUiThread { it.lifecycle.removeObserver(this) }
        }
    }

    fun wrap(player: ExoPlayer): ExoPlayer {
        if(!OSUtil.isTv()) {
            return player
        }

        // Delegation forwards every call unchanged except the three overridden below.
        return object : ExoPlayer by player {
            override fun getPlayWhenReady(): Boolean = player.playWhenReady

            /**
             * A request to pause is always passed on, since playback may already be running when
             * the gate closes.
             */
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                // With the gate closed, setPlayWhenReady(false) still reaches the player, while
                // setPlayWhenReady(true) is only logged and dropped.
                if (allowPlayback || !playWhenReady) {
                    player.playWhenReady = playWhenReady
                } else {
                    APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
                }
            }

            override fun play() {
                if (allowPlayback) {
                    player.play()
                } else {
                    APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
                }
            }
        }
    }

    /**
     * Casting the context to ThemedReactContext throws if the view was not created by React
     * Native.
     */
    fun findActivity(view: View): AppCompatActivity? {
        // this should get the associated Activity
        val currentActivity = ((view.context) as ThemedReactContext).currentActivity
        // Null when there is no current activity or it is not an AppCompatActivity, and then
        // attach and detach quietly do nothing.
        return currentActivity as? AppCompatActivity
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        // only on TV is playback blocked while the app is in the background
        allowPlayback = !OSUtil.isTv()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        // Any resume reopens the gate, whatever blocked it.
        allowPlayback = true
    }
}
