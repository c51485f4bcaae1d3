package startup

/** The app's start-up steps, which [analytics.Analytics] publishes on the event bus. */
object StartupTracker {
    /** A step named [name] that happened at [timestamp] (milliseconds since the epoch). */
    class Milestone(val name: String, val timestamp: Long, val params: Map<String, String>?)

    /** The event bus source of the milestones. */
    const val SOURCE = "StartupTracker"
}
