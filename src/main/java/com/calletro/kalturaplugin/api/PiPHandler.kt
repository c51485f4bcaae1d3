/*
 * Shows the host activity in picture-in-picture with seek and play/pause controls, and sends taps
 * on those controls back to the player. enterPiP builds the parameters from the player's current
 * state: a fixed 16:9 ratio plus a list of RemoteActions. It then enters PiP mode and registers
 * one not-exported receiver. Each action's PendingIntent broadcasts ACTION_PLAYER_PIP_CONTROL with
 * a control-type extra, which the receiver maps to ff, rw or a play/pause toggle before rebuilding
 * the parameters. onPlayerDestroyed unregisters that receiver, so it should be called once the
 * player is gone.
 */
package com.calletro.kalturaplugin.api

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
import android.text.TextUtils
import android.util.Rational
import androidx.core.content.ContextCompat
import android.view.View

import com.calletro.kalturaplugin.R
import com.calletro.kalturaplugin.react.QBKalturaPlayerView
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

class PiPHandler(private val activity: Activity?, val playerView: QBKalturaPlayerView) {

    /**
     * Set by enterPiP when it registers the receiver and cleared after a successful unregister in
     * onPlayerDestroyed; a non-null value stops enterPiP from registering a second receiver.
     */
    private var pipInteractionsReceiver: BroadcastReceiver? = null

    companion object{
        /**
         * Checks the PiP app-op for this process uid and package and returns true only for
         * MODE_ALLOWED. Below API 26 it returns false. A null context gives a null manager, so the
         * comparison is false. Q and later use unsafeCheckOpNoThrow because checkOpNoThrow is
         * deprecated there.
         */
        fun hasPiPPermission(activity: Context?): Boolean {
            val currentActivity = activity
            val packageName = currentActivity?.packageName
            var appOpsManager: AppOpsManager? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appOpsManager = currentActivity?.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appOpsManager?.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(), packageName ?: ""
                    ) == AppOpsManager.MODE_ALLOWED
                } else {
                    appOpsManager?.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(), packageName ?: ""
                    ) == AppOpsManager.MODE_ALLOWED
                }
            }
            return false
        }

        /**
         * Each action gets its own request code because PendingIntent.getBroadcast ignores extras
         * when matching intents. With one shared code, the immutable intents would collapse into
         * one and keep a single control type. PLAY and PAUSE share a code safely because they
         * carry the same control type.
         */
        private const val EXTRA_CONTROL_TYPE = "control_type"
        private const val CONTROL_TYPE_SEEK_FORWARD = 1
        private const val CONTROL_TYPE_SEEK_BACKWARD = 2
        private const val CONTROL_TYPE_START_OR_PAUSE = 3
        private const val ACTION_PLAYER_PIP_CONTROL = "action_player_pip_control"
        private const val REQUEST_SEEK_FORWARD = 4
        private const val REQUEST_SEEK_BACKWARD = 5
        private const val REQUEST_START_OR_PAUSE = 6
    }

    /**
     * Orders the buttons as rewind, play/pause, forward. The seek buttons appear only when
     * isCurrentWindowLive is exactly false, so a null player shows neither. Example: paused
     * on-demand content gives [SEEK_BACKWARD, PLAY, SEEK_FORWARD], and a playing live stream gives
     * [PAUSE].
     */
    private fun createPiPActionControls(): ArrayList<RemoteAction> {
        val controls = ArrayList<RemoteAction>()
        if (playerView.player?.isCurrentWindowLive() == false) {
            controls.add(createRemoteAction(PiPAction.SEEK_BACKWARD))
        }

        if (playerView.player?.isPlaying() == true) {
            controls.add(createRemoteAction(PiPAction.PAUSE))
        } else {
            controls.add(createRemoteAction(PiPAction.PLAY))
        }

        if (playerView.player?.isCurrentWindowLive() == false) {
            controls.add(createRemoteAction(PiPAction.SEEK_FORWARD))
        }

        // Reverse the actions for right-to-left layouts
        if (TextUtils.getLayoutDirectionFromLocale(Resources.getSystem().configuration.locales[0]) ==
            View.LAYOUT_DIRECTION_RTL) {
            controls.reverse()
        }
        return controls
    }

    /**
     * The label becomes the RemoteAction title and the hint its content description; the broadcast
     * intent carries only the action string and the control type.
     */
    private fun createRemoteAction(action: PiPAction): RemoteAction {

        return RemoteAction(
            getPiPActionIcon(action.iconDrawableKey, action.iconResId),
            getAccessibilityLabel(action),
            getAccessibilityHint(action),
            PendingIntent.getBroadcast(
                activity,
                action.requestCode,
                Intent(ACTION_PLAYER_PIP_CONTROL)
                    .putExtra(EXTRA_CONTROL_TYPE, action.controlType),
                PendingIntent.FLAG_IMMUTABLE
            ))
    }

    /**
     * Each entry pairs override keys (a drawable name and accessibilityProps keys) with built-in
     * resources used as fallbacks, plus the control type and request code that go into its
     * PendingIntent.
     */
    enum class PiPAction(
        val iconDrawableKey: String,
        val iconResId: Int,
        val accessibilityLabelKey: String,
        val accessibilityLabelResId: Int,
        val accessibilityHintKey: String,
        val controlType: Int,
        val requestCode: Int
    ) {
        PLAY(
            "pip_play",
            R.drawable.ic_pip_play,
            "accessibility_play_label",
            R.string.pip_play,
            "accessibility_play_hint",
            CONTROL_TYPE_START_OR_PAUSE,
            REQUEST_START_OR_PAUSE
        ),
        PAUSE(
            "pip_pause",
            R.drawable.ic_pip_pause,
            "accessibility_pause_label",
            R.string.pip_pause,
            "accessibility_pause_hint",
            CONTROL_TYPE_START_OR_PAUSE,
            REQUEST_START_OR_PAUSE
        ),
        SEEK_FORWARD(
            "pip_seek_forward",
            R.drawable.ic_pip_seek_forward,
            "accessibility_forward_label",
            R.string.pip_seek_forward,
            "accessibility_forward_hint",
            CONTROL_TYPE_SEEK_FORWARD,
            REQUEST_SEEK_FORWARD
        ),
        SEEK_BACKWARD(
            "pip_seek_backward",
            R.drawable.ic_pip_seek_backward,
            "accessibility_rewind_label",
            R.string.pip_seek_backward,
            "accessibility_rewind_hint",
            CONTROL_TYPE_SEEK_BACKWARD,
            REQUEST_SEEK_BACKWARD
        )
    }

    private fun getAccessibilityHint(action: PiPAction): String{
        return playerView.accessibilityProps[action.accessibilityHintKey]?.toString() ?: (activity?.getString(action.accessibilityLabelResId) ?: "")
    }

    /**
     * A value from playerView.accessibilityProps wins, then the string resource, then an empty
     * string when there is no activity.
     */
    private fun getAccessibilityLabel(action: PiPAction): String{
        return playerView.accessibilityProps[action.accessibilityLabelKey]?.toString() ?: (activity?.getString(action.accessibilityLabelResId) ?: "")
    }

    private fun getPiPActionIcon(iconDrawableKey: String, defaultIconResId: Int): Icon {
        if (activity != null) {
            // A nonzero id from OSUtil.getDrawableResourceIdentifier lets an app drawable with
            // this name replace the bundled icon; zero means no override.
            val customDrawableId = OSUtil.getDrawableResourceIdentifier(iconDrawableKey)
            if (customDrawableId != 0) {
                return Icon.createWithResource(activity, customDrawableId)
            }
        }

        return Icon.createWithResource(activity, defaultIconResId)
    }


    /**
     * Builds and also applies the parameters, so calling it while already in PiP refreshes the
     * visible buttons; the returned object is reused by enterPiP.
     */
    private fun updatePictureInPictureParams(): PictureInPictureParams {

        val aspectRatio = Rational(16, 9)
        val paramsBuilder =
            PictureInPictureParams.Builder().setAspectRatio(aspectRatio).setActions(
                createPiPActionControls()
            ).build()
        activity?.setPictureInPictureParams(paramsBuilder)
        return paramsBuilder
    }

    fun enterPiP() {
        // A missing permission is only logged; the enter call below still runs.
        if (!hasPiPPermission(activity)) {
            APLogger.warn("PiPHandler","No permission for PiP")
        }
        activity?.enterPictureInPictureMode(updatePictureInPictureParams())
        // Registration happens once per handler; repeated enterPiP calls reuse the same receiver.
        if (pipInteractionsReceiver == null) {
            // Add a broadcast receiver to handle user actions on the PiP controls.
            val pipBroadcastReceiver: BroadcastReceiver = createPiPInteractionsReceiver()
            pipInteractionsReceiver = pipBroadcastReceiver
            // ContextCompat supplies the not-exported flag across API levels, so only broadcasts
            // from this app reach the receiver.
            activity?.let { ContextCompat.registerReceiver(it, pipBroadcastReceiver, IntentFilter(ACTION_PLAYER_PIP_CONTROL), ContextCompat.RECEIVER_NOT_EXPORTED) }
        }
    }

    fun onPlayerDestroyed() {
        try {
            val receiver = pipInteractionsReceiver
            if (receiver != null) {
                activity?.unregisterReceiver(receiver)
                pipInteractionsReceiver = null
            }
        }catch (e: IllegalArgumentException) {
            // Ignore
        }
    }

    private fun createPiPInteractionsReceiver(): BroadcastReceiver {

        return object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Null intents and other actions are ignored.
                if (intent == null
                    || intent.action != ACTION_PLAYER_PIP_CONTROL
                ) {
                    return
                }

                // A missing extra reads as 0, which matches no branch, so the broadcast does
                // nothing.
                val controlType = intent.getIntExtra(
                    EXTRA_CONTROL_TYPE,
                    0
                )


                if (controlType == CONTROL_TYPE_SEEK_FORWARD) {
                    val player = playerView.player

                    // Both seek branches move by the player's own seekStep and leave the PiP
                    // buttons unchanged.
                    player?.ff(player.seekStep)
                } else if (controlType == CONTROL_TYPE_SEEK_BACKWARD) {
                    val player = playerView.player

                    player?.rw(player.seekStep)
                } else if (controlType == CONTROL_TYPE_START_OR_PAUSE) {
                    val player = playerView.player
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause()
                        }else{
                            player.play()
                        }
                    }

                    // Rebuilt after the toggle so the middle button swaps between PLAY and PAUSE
                    // to match the new state.
                    updatePictureInPictureParams()
                }
            }
        }
    }
}
