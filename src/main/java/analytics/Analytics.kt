/*
 * Publishes named milestones with their params as StartupTracker events on the event bus, and
 * replaces the session id with a random UUID.
 */
package analytics

import com.calletro.eventbus.EventBus
import com.calletro.session.SessionStorage
import events.BusEvent
import startup.StartupTracker
import java.util.UUID

/** The app's own analytics: start-up milestones on the event bus and the UI session. */
object Analytics {
    fun trackEvent(name: String, params: Map<String, String>, timestamp: Long) =
        EventBus.instance.publish(BusEvent(StartupTracker.Milestone(name, timestamp, params), StartupTracker.SOURCE))

    /**
     * Stamps the milestone with the current wall-clock time in milliseconds.
     */
    fun onMilestone(name: String, params: Map<String, String>) = trackEvent(name, params, System.currentTimeMillis())

    /** Gives the session a new id, which the audience events carry. */
    fun startNewSession() = SessionStorage.set(SessionStorage.SESSION_ID, UUID.randomUUID().toString())
}
