/*
 * Hosts a player view, built by a factory, inside a FrameLayout. Setting playerFactory first tears
 * down any current player by removing its view, unlinking children and destroying the player. It
 * then creates the new view and player and inserts the view beneath every other child. The other
 * children are reported to the player surface as ad obstructions. While the player view has focus,
 * media keys go first to children that have requested focus.
 */
package com.drabelix.player.base

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children

public open class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
) {
    /**
     * Set only in attachPlayer and cleared in detachPlayer, so it is null whenever no factory is
     * set.
     */
    public var player: PlayerBase? = null
        private set

    public var playerFactory: PlayerFactoryBase? = null
        set(value) {
            // Assigning the same factory again returns here, so the player is not destroyed and
            // recreated.
            if (field == value) {
                return
            }

            // The old player is destroyed before the field changes, and assigning null only
            // detaches.
            detachPlayer()

            field = value

            if (value != null) {
                attachPlayer(value)
            }
        }

    private var playerView: View? = null
    /**
     * Children other than the player view that have requested focus; onViewRemoved drops a child
     * when it leaves this view.
     */
    private val keyPreviewTargets: MutableSet<View> = HashSet()

    private fun attachPlayer(playerFactory: PlayerFactoryBase) {
        // The view is created first because getPlayer and getPlayerSurface both take it as their
        // argument.
        val nonNullPlayerView = playerFactory.createView(this)

        val nonNullPlayer = playerFactory.getPlayer(nonNullPlayerView)
        this.playerView = nonNullPlayerView
        this.player = nonNullPlayer

        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 0 puts the player view first in drawing order, beneath children declared in the
        // layout.
        addView(nonNullPlayerView, 0, params)
        attachPlayerToChildren(nonNullPlayer, nonNullPlayerView)

        (playerFactory.getPlayerSurface(nonNullPlayerView))?.let {
           // This list is taken once at attach time, so children added afterwards are not reported
           // as obstructions.
           it.adObstructions = children.filterNot { child ->
               child == nonNullPlayerView
           }.toList()

            it.gesturesTarget = findPlayerGesturesTarget(nonNullPlayerView)
        }
    }

    /**
     * With nothing attached, the null-checked steps are skipped and only detachPlayerFromChildren
     * runs.
     */
    private fun detachPlayer() {
        playerView?.let {
            removeView(it)
        }

        detachPlayerFromChildren()

        player?.destroy()

        player = null
        playerView = null
    }

    protected open fun shouldPreviewKey(event: KeyEvent): Boolean {
        return isMediaKey(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Allow key preview in case the focused child is the video view
        // If any key preview target handles the event, stop here
        if (focusedChild == playerView && shouldPreviewKey(event)) {
            // The first target that returns true stops dispatch, and because the set is a HashSet,
            // the order in which targets are tried is unspecified.
            for (target in keyPreviewTargets) {
                if (target.dispatchKeyEvent(event)) {
                    return true
                }
            }
        }

        // Otherwise dispatch the event normally.
        return super.dispatchKeyEvent(event)
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        keyPreviewTargets.remove(child)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)

        // The player view is excluded because previewing only happens while it holds focus.
        if (child != null && child != playerView) {
            keyPreviewTargets.add(child)
        }
    }
}

/**
 * Whether the key is one of the media keys (play, pause, stop, next, previous, seek ...).
 */
private fun isMediaKey(event: KeyEvent): Boolean = when (event.keyCode) {
    // Any key code not listed here, including the volume keys, falls through to false.
    KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_STOP,
    KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND,
    KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> true
    else -> false
}
