/*
 * Watches the device's physical orientation through the sensor callback and reduces each raw
 * reading to a normalised rotation with OrientationUtils. Only real changes are forwarded to the
 * UI layer, as old and new values mapped by OrientationUtils. Setup happens in init only when
 * orientation can be detected: listening starts at once, and the lifecycle observer is added on
 * the UI thread so that ON_DESTROY later disables it. lastKnownRotation is the only state, and it
 * changes on every detected change, even when that change is not reported.
 */
package com.calletro.ui.quickbrick.listeners

import android.provider.Settings
import android.view.OrientationEventListener
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.quickbrick.utility.OrientationUtils
import com.calletro.util.APLogger

class OrientationListener (
    private val activity: AppCompatActivity,
    private val uiLayer: IUILayerManager
) : OrientationEventListener(activity), LifecycleObserver {

    companion object {
        private const val TAG = "OrientationListener"
    }

    /**
     * Starts at 0, so the first normalised reading other than 0 counts as a change.
     */
    private var lastKnownRotation: Int = 0

    /**
     * Lifecycle observers must be added on the main thread, so the registration is posted there
     * while enable() runs on the calling thread.
     */
    init {
        if (canDetectOrientation()) {
            enable()
            activity.runOnUiThread {
                activity.lifecycle.addObserver(this)
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // -1 is checked first, so an unknown reading never replaces lastKnownRotation; a reading
        // equal to the stored rotation drops repeats.
        when (val normalisedOrientation = OrientationUtils.normaliseOrientation(orientation)) {
            -1 -> {
                // unknown orientation, ignored
            }
            lastKnownRotation -> {
                // no-change. ignored
            }
            else -> {
                // change!
                val oldOrientation = OrientationUtils.jsOrientationMapper(lastKnownRotation)
                // This is stored before the checks below, so a change that is swallowed because
                // the UI is not ready or auto-rotate is off is never reported later.
                lastKnownRotation = normalisedOrientation
                val newOrientation = OrientationUtils.jsOrientationMapper(normalisedOrientation)

                // The system auto-rotate setting is read fresh on each change; if the setting is
                // missing, the default of 0 counts as off.
                val isAutoRotationEnabled =
                    Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

                if (uiLayer.isReady() && isAutoRotationEnabled) {
                    APLogger.info(TAG, "Reporting onOrientationChanged event to UI: ${OrientationUtils.name(oldOrientation)} -> ${OrientationUtils.name(newOrientation)} at $orientation degrees")

                    // assume change
                    uiLayer.deviceOrientationChange(oldOrientation, newOrientation)
                }
            }
        }
    }

    /**
     * This is only reached when init registered the observer, which happens only when
     * canDetectOrientation() was true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        disable()
    }

}
