/*
 * Stands a MediaServer in for the SDK's backends. System properties point both its conversion and
 * insights URLs at the server, and three routes answer experiments, events and metadata. Before
 * setup and again on close, the SDK's statics are reset by reflection. Its running tasks are
 * stopped and their threads joined first, and then its singletons are nulled. Tests may change
 * experiments between calls and read the recorded requests per path.
 */
package com.drabelix.testing

import jump.conversion.core.tasks.Task
import okhttp3.mockwebserver.MockResponse

/**
 * The Jump SDK's conversion and insights backends on a local [MediaServer], with the SDK's
 * process-wide state cleared before and after, as when the app process starts and ends.
 */
class JumpBackend : AutoCloseable {
    val server = MediaServer()

    init {
        // Cleared before the properties are set, so no SDK instance from an earlier test is still
        // in place when the new URLs apply.
        clearSdk()
        System.setProperty("jump.conversion.url", server.url("/"))
        System.setProperty("jump.insights.url", server.url("/"))
        // The route reads experiments on every call, so changing it later changes the next answer.
        // The response also carries an installation id header.
        server.routes["/experiments"] = { MockResponse().setHeader("JUMP-Installation-Id", "installation-1").setBody(experiments) }
        // Events are acknowledged with a count of zero failed records.
        server.routes["/events"] = { MockResponse().setBody("""{"failedRecordCount":0}""") }
        server.routes["/metadata"] = { MockResponse().setBody("{}") }
    }

    /** The experiments that the backend answers with. */
    var experiments = """{"running":[],"finished":[]}"""

    /** The requests that the SDK sent to [path]. */
    fun requests(path: String) = server.requests.filter { it.requestUrl!!.encodedPath == path }

    /**
     * The SDK is reset before the server shuts down, so its tasks stop while their backend is
     * still up.
     */
    override fun close() {
        clearSdk()
        server.close()
    }

    /**
     * Order matters here. Tasks are stopped while the instances holding them are still set, and
     * only then are the instances nulled.
     */
    private fun clearSdk() {
        fun field(className: String, name: String) = Class.forName(className).getDeclaredField(name).apply { isAccessible = true }
        fun Any.read(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // Each task runs on its own thread; it is stopped and its last run awaited.
        fun stop(task: Any?) {
            // The thread is read before stop, because the join below needs it after the task has
            // stopped.
            val thread = task?.read("handlerThread") as Thread?
            (task as Task?)?.stop()
            // Waits at most two seconds; a thread still running after that is left behind and the
            // reset goes on.
            thread?.join(2_000)
        }
        // A null instance means the insights side was never started, so there is nothing to stop.
        field("jump.insights.core.JumpInsightsPrivate", "instance").get(null)?.let { stop(it.read("insightsSyncTask")) }
        field("jump.conversion.core.JumpConversionPrivate", "instance").get(null)?.let { conversion ->
            for (task in listOf("syncTask", "experimentTask")) stop(conversion.read(task))
        }
        // Every static named here is set to null, including both fields of the nested
        // JumpKit$insights class.
        for ((className, name) in listOf(
            "jump.JumpKitPrivate" to "instance", "jump.conversion.network.websocket.WebSocketManager" to "instance",
            "jump.conversion.bdd.DatabaseManager" to "instance", "jump.conversion.core.JumpConversionPrivate" to "instance",
            "jump.bdd.EventsService" to "instance", "jump.bdd.JumpKitDatabaseManager" to "instance",
            "jump.insights.core.JumpInsightsPrivate" to "instance", "jump.exoplayerextension.JumpKit\$insights" to "contextContent",
            "jump.exoplayerextension.JumpKit\$insights" to "exoPlayerTracker"
        )) field(className, name).set(null, null)
        // The logger's activated flag is turned back off.
        field("jump.utilities.Logger", "activated").setBoolean(null, false)
    }
}
