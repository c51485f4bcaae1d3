package com.calletro.ui.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.util.APLogger
import analytics.Analytics

/**
 *
 * This class will be responsible for send only one `Launch App` event per user session
 *
 */
class SessionTracker : LifecycleObserver {

    /**
     * Zero means no pause has happened yet since this tracker was created.
     */
    private var pausedAt: Long = 0
    companion object {
        private const val TAG = "SessionTracker"
        private const val NEW_SESSION_TIMEOUT = 30 * 60 * 1000L // 30 minutes
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        // No pause has been seen yet, so there is no session to renew
        if (pausedAt == 0L) return
        else if (pausedAt + NEW_SESSION_TIMEOUT > System.currentTimeMillis()) return

        Analytics.startNewSession()
        APLogger.info(TAG, "New UI session started after returning from background state")

        // Sent only on renewal, so short background trips produce no extra launch event.
        AnalyticsAgentUtil.logEvent("launch_app")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        pausedAt = System.currentTimeMillis()
    }

}
