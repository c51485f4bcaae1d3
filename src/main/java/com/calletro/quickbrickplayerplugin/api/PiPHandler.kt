/*
 * Puts the host activity into picture-in-picture mode and routes the window's buttons back to
 * whatever player the given view holds at that moment. enterPip checks the app-op, builds window
 * params whose buttons depend on whether the current window is live and whether it is playing, and
 * registers a broadcast receiver if none is held yet. Each button sends a broadcast with a control
 * type, and the receiver turns it into a play/pause toggle, a fast forward or a rewind. After a
 * toggle the params are rebuilt so the window swaps its play and pause button. unregister drops
 * the receiver, and the next enterPip registers a new one.
 */
package com.calletro.quickbrickplayerplugin.api

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.LayoutDirection
import android.util.Rational
import androidx.core.content.ContextCompat
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerView
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.calletro.quickbrickplayerplugin.R

/**
 * With a null activity, isPipSupported returns false, so enterPip returns before entering PiP or
 * registering a receiver.
 */
class PiPHandler(
    private val activity: Activity?,
    playerView: QuickBrickDefaultPlayerView
) {
    /**
     * Set in the init block; the player is read from this view on every use, so buttons and
     * commands follow whichever player the view holds at that time.
     */
    private val playerView: QuickBrickDefaultPlayerView

    // broadcast receiver to hook pip button clicks
    private var pipControlReceiver: BroadcastReceiver? = null

    /**
     * Buttons are laid out as rewind, play-or-pause, forward, and the seek buttons are left out
     * for a live window or a null player. For example, playing VOD gives [SEEK_BACKWARD, PAUSE,
     * SEEK_FORWARD], while paused live gives only [PLAY].
     */
    private fun buildRemoteActions(): MutableList<RemoteAction> {
        val pipRemoteActions: MutableList<RemoteAction> = ArrayList()

        playerView.player?.let {
            if (!it.isCurrentWindowLive()) {
                pipRemoteActions.add(
                    createRemoteAction(PiPAction.SEEK_BACKWARD)
                )
            }
        }

        if (playerView.player?.isPlaying() == true) {
            pipRemoteActions.add(
                createRemoteAction(PiPAction.PAUSE)
            )
        } else {
            pipRemoteActions.add(
                createRemoteAction(PiPAction.PLAY)
            )
        }

        playerView.player?.let {
            if (!it.isCurrentWindowLive()) {
                pipRemoteActions.add(
                    createRemoteAction(PiPAction.SEEK_FORWARD)
                )
            }
        }

        // Uses the system locale rather than the app's. Reversing the list puts rewind on the
        // right for right-to-left layouts, e.g. [SEEK_FORWARD, PAUSE, SEEK_BACKWARD].
        if (TextUtils.getLayoutDirectionFromLocale(
                Resources.getSystem().configuration.locales[0]
            ) == LayoutDirection.RTL) {
            pipRemoteActions.reverse()
        }
        return pipRemoteActions
    }

    /**
     * The intent's action matches the filter registered in enterPip, and its control-type extra is
     * what the receiver switches on. PLAY and PAUSE carry the same control type, so the receiver
     * picks between them from the player's state when the button is pressed.
     */
    private fun createRemoteAction(action: PiPAction): RemoteAction {
        return RemoteAction(
            loadIcon(action.getIconKey(), action.getIconRes()),
            getLabelText(action),
            getHintText(action),
            PendingIntent.getBroadcast(
                activity,
                action.getRequestCode(),
                Intent(
                        P_PLAYER_ACTION_PIP
                ).putExtra(
                        P_PLAYER_PIP_CONTROL_TYPE,
                        action.getControlType()
                ),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * PiP is entered before the receiver is registered. The null check means repeated calls
     * register only one receiver until unregister clears it.
     */
    fun enterPip() {
        if (!isPipSupported(activity)) {
            APLogger.warn(TAG, "No permission for PiP")
            return
        }

        activity?.let {
            val params = buildPipParams()
            activity.enterPictureInPictureMode(params)
        }

        if (pipControlReceiver == null) {
            pipControlReceiver = createControlReceiver()
            activity?.let {
                ContextCompat.registerReceiver(
                    it,
                    pipControlReceiver,
                    IntentFilter(
                            P_PLAYER_ACTION_PIP
                    ),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        }
    }

    /**
     * A value in the view's accessibility props under the hint key wins and is turned into a
     * string; otherwise the action's localized title is used. Without an activity the result is an
     * empty string.
     */
    private fun getHintText(action: PiPAction): String {
        playerView.accessibilityProps?.get(action.getHintKey())?.let {
            return it.toString()
        }
        return activity?.getString(action.getTitleRes()) ?: ""
    }

    /**
     * Same lookup as getHintText but with the label key, so with no accessibility props the label
     * and the hint are the same title text.
     */
    private fun getLabelText(action: PiPAction): String {
        playerView.accessibilityProps?.get(action.getLabelKey())?.let {
            return it.toString()
        }
        return activity?.getString(action.getTitleRes()) ?: ""
    }

    /**
     * A drawable found by name under the action's icon key replaces the bundled default. A result
     * of 0 from the lookup means no such drawable, and a null activity skips the lookup entirely.
     */
    private fun loadIcon(iconKey: String?, defaultIconRes: Int): Icon {
        activity?.let {
            iconKey?.let { icon ->
                val res = OSUtil.getDrawableResourceIdentifier(icon)
                if (res != 0) {
                    return Icon.createWithResource(activity, res)
                }
            }
        }
        return Icon.createWithResource(activity, defaultIconRes)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that exception is ignored here. The field is cleared only when no exception was thrown.
     */
    fun unregister() {
        try {
            pipControlReceiver?.let {
                activity?.unregisterReceiver(it)
                pipControlReceiver = null
            }
        } catch (e: IllegalArgumentException) { }
    }

    /**
     * The aspect ratio is a fixed 16:9, whatever the video's size. Besides returning the params,
     * this also pushes them to the activity, so calling it while already in PiP refreshes the
     * window's buttons; the receiver relies on this after a play/pause toggle.
     */
    private fun buildPipParams(): PictureInPictureParams {
        val videoAspectRatio = Rational(16, 9)
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(videoAspectRatio)
            .setActions(
                buildRemoteActions()
            )
            .build()
        activity?.setPictureInPictureParams(params)
        return params
    }

    private fun createControlReceiver(): BroadcastReceiver {
        return object  : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    if (it.action == P_PLAYER_ACTION_PIP) {
                    // A missing extra reads as 0, which matches none of the control types, so such
                    // an intent does nothing.
                    when(it.getIntExtra(P_PLAYER_PIP_CONTROL_TYPE, 0)) {
                    // Shared by the PLAY and PAUSE buttons: the player's current state decides the
                    // direction, and the buttons are then rebuilt so the icon reflects the new
                    // state.
                    CONTROL_TYPE_PLAY -> {
                        val player = playerView.player
                        player?.let {
                        if (player.isPlaying()) {
                            player.pause()
                        } else {
                            player.play()
                        }
                    }

                        buildPipParams()
                    }

                    // The step size is the player's own seekStep. The buttons are not rebuilt
                    // here, because seeking does not change which buttons are shown.
                    CONTROL_TYPE_FAST_FORWARD -> {
                        val p = playerView.player
                        p?.ff(p.seekStep)
                    }

                    CONTROL_TYPE_REWIND -> {
                        val p = playerView.player
                        p?.rw(p.seekStep)
                    }
                        }
                    }
                }
            }
        }
    }

    init {
        this.playerView = playerView
    }

    /**
     * Each action maps to an icon name, a fallback drawable, a title string, accessibility label
     * and hint keys, a request code and a control type. Every mapping is an exhaustive when, so a
     * new constant must be added to each one.
     */
    enum class PiPAction {
        PLAY,
        PAUSE,
        SEEK_FORWARD,
        SEEK_BACKWARD;

        fun getIconKey(): String {
            return when (this) {
                PLAY -> "pip_play"
                PAUSE -> "pip_pause"
                SEEK_FORWARD -> "pip_seek_forward"
                SEEK_BACKWARD -> "pip_seek_backward"
            }
        }

        fun getIconRes(): Int {
            return when (this) {
                PLAY -> R.drawable.ic_pip_play
                PAUSE -> R.drawable.ic_pip_pause
                SEEK_FORWARD -> R.drawable.ic_pip_seek_forward
                SEEK_BACKWARD -> R.drawable.ic_pip_seek_backward
            }
        }

        fun getTitleRes(): Int {
            return when (this) {
                PLAY -> R.string.pip_play
                PAUSE -> R.string.pip_pause
                SEEK_FORWARD -> R.string.pip_seek_forward
                SEEK_BACKWARD -> R.string.pip_seek_backward
            }
        }

        fun getLabelKey(): String {
            return when (this) {
                PLAY -> "accessibility_play_label"
                PAUSE -> "accessibility_pause_label"
                SEEK_FORWARD -> "accessibility_forward_label"
                SEEK_BACKWARD -> "accessibility_rewind_label"
            }
        }

        fun getHintKey(): String {
            return when (this) {
                PLAY -> "accessibility_play_hint"
                PAUSE -> "accessibility_pause_hint"
                SEEK_FORWARD -> "accessibility_forward_hint"
                SEEK_BACKWARD -> "accessibility_rewind_hint"
            }
        }

        fun getRequestCode(): Int {
            return when (this) {
                PLAY -> CONTROL_REQUEST_CODE_PLAY
                PAUSE -> CONTROL_REQUEST_CODE_PAUSE
                SEEK_FORWARD -> CONTROL_REQUEST_CODE_FAST_FORWARD
                SEEK_BACKWARD -> CONTROL_REQUEST_CODE_REWIND
            }
        }

        fun getControlType(): Int {
            return when (this) {
                PLAY, PAUSE -> CONTROL_TYPE_PLAY
                SEEK_FORWARD -> CONTROL_TYPE_FAST_FORWARD
                SEEK_BACKWARD -> CONTROL_TYPE_REWIND
            }
        }
    }

    companion object {
        private const val TAG = "PiPHandler"

        /**
         * The broadcast action and extra key shared by the PendingIntents and the receiver's
         * filter. Control types start at 1, so the default value of 0 never matches any of them.
         */
        private const val P_PLAYER_ACTION_PIP = "action_player_pip_control"
        private const val P_PLAYER_PIP_CONTROL_TYPE = "control_type"
        private const val CONTROL_TYPE_FAST_FORWARD = 1
        private const val CONTROL_TYPE_REWIND = 2
        private const val CONTROL_TYPE_PLAY = 3

        // requestCode shows the source of the event for later processing
        private const val CONTROL_REQUEST_CODE_FAST_FORWARD = 4
        private const val CONTROL_REQUEST_CODE_REWIND = 5
        private const val CONTROL_REQUEST_CODE_PLAY = 6
        private const val CONTROL_REQUEST_CODE_PAUSE = 6

        /**
         * Returns true if app can enter PiP mode
         *
         * @param context instance of activity
         * @return if app can enter PiP
         */
        fun isPipSupported(context: Context?): Boolean {
            // Below Android O this always returns false. A null context gives a null manager,
            // which makes mode -1 rather than MODE_ALLOWED, so the result is false.
            val packageName = context?.packageName
            val appOpsManager = context?.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?

            // only for >= O devices
            if (Build .VERSION .SDK_INT >= Build.VERSION_CODES.O) {
                // From Android Q the unsafe-prefixed variant is called, and older releases use
                // checkOpNoThrow; both check the picture-in-picture op for this process's uid and
                // package.
                val mode: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appOpsManager?.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(),
                        packageName ?: ""
                    ) ?: -1
                } else {
                    appOpsManager?.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        Process.myUid(),
                        packageName ?: ""
                    ) ?: -1
                }
                return mode == AppOpsManager.MODE_ALLOWED
            }

         return false
        }
    }
}
