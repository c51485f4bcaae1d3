/*
 * Collects startup milestone events from the event bus, adds per-event fields and cached app and
 * device fields to each, queues them, and posts the queue as one JSON batch once a target URL is
 * set. Events come in through the bus subscription, are filtered by name, built into string maps,
 * and added to the queue. Each add triggers a flush, but only after initialize has set baseUrl.
 * Until then events only pile up, and initialize schedules a background flush to send them. The
 * shared queue is guarded by its own monitor in both enqueueing and flushing.
 */
package com.calletro.plugin.xray.audience

import com.calletro.di.component.ComponentHolder
import com.calletro.eventbus.EventBus
import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.server.OkHttpWrapper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import eventbus.BusEvent
import io.reactivex.schedulers.Schedulers
import startup.StartupTracker
import java.util.UUID

object AudienceHelper {

    /**
     * serializeNulls keeps keys whose value is null in the JSON, so a missing session_id is sent
     * as null instead of being dropped.
     */
    private val gson: Gson = GsonBuilder()
            .serializeNulls()
            .create()

    private val headers: Map<String, String> = mapOf("Content-Type" to "application/json")

    /**
     * Only milestones whose name is in this set are forwarded by onEventReceived; all others are
     * ignored.
     */
    private val trackedEvents = setOf("app_launched", "app_presented", "hook_started", "hook_ended", "app_home_loaded")

    /**
     * Null until initialize runs; while null, enqueueEvent only queues and never sends.
     */
    private var baseUrl: String? = null

    private class EventsPayload(
            @SerializedName("events")
            val events: List<@JvmSuppressWildcards Map<String, String?>>
    )

    /**
     * Computed once on first use and shared by every later event, so values that change after that
     * first access are not picked up.
     */
    private val buildTimeValues: Map<String, String?> by lazy {
        val map = LinkedHashMap<String, String?>()
        map["account_id"] = AppData.getCrossDomainAccountId()
        map["version_id"] = AppData.getProperty("zappVersionId")
        map["app_family"] = AppData.getProperty("appFamilyId")
        map["app_name"] = OSUtil.getApplicationName()
        map["app_version"] = OSUtil.getAppVersion(AppContext.get())
        map["app_sdk_version"] = AppData.getProperty("ZappSdkVersion")
        map["app_qb_version"] = AppData.getProperty("quick_brick_version")
        map["zapp_platform"] = SessionStorage.get("platform")
        map["device_model"] = OSUtil.getDeviceModel()
        map["os"] = "android"
        map["os_version"] = OSUtil.getAPIVersion().toString()
        map.toMap()
    }

    /**
     * Per-event fields are created fresh on each call, then the cached buildTimeValues are merged
     * in. The result is mutable so trackEvent can override entries.
     */
    private fun buildEventParams(): MutableMap<String, String?> {
        val params = mutableMapOf<String, String?>(
                "event_uuid" to UUID.randomUUID().toString(),
                "event_time" to System.currentTimeMillis().toString(),
                "device_installation_uuid" to UUIDUtil.getUUID(),
                "session_id" to SessionStorage.get("session_id"),
                "network_type" to if (APConnectivity.isConnectedToWifi()) "wifi" else "mobile"
        )
        params.putAll(buildTimeValues)
        return params
    }

    private val httpClient: OkHttpWrapper by lazy {
        ComponentHolder.getInstance().networkComponent.calletro2Client
    }

    private val pendingEvents: MutableList<Map<String, String?>> = ArrayList()

    fun flushEvents() {
        try {
            synchronized(pendingEvents) {
                if (pendingEvents.isEmpty()) return

                val json = gson.toJson(EventsPayload(pendingEvents))

                // The POST runs while the queue lock is held, so an enqueueEvent on another thread
                // waits until the request returns.
                val response = httpClient.doPost(baseUrl, json, headers)

                APLogger.getLogger().debug("AudienceHelper", "Reported events", mapOf("events" to ArrayList(pendingEvents), "response" to response))

                // The queue is cleared only after doPost returns. If it throws, the events stay
                // queued and are sent with the next flush.
                pendingEvents.clear()
            }
        } catch (e: Exception) {
            APLogger.getLogger().warn("AudienceHelper", "Could Not Report milestone: ${e.message}")
        }
    }

    private fun enqueueEvent(event: Map<String, String?>) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
            APLogger.getLogger().debug("AudienceHelper", "Event posted", event)
        }
        // events are only sent once a target url is known
        if (baseUrl != null) {
            flushEvents()
        }
    }

    fun initialize(url: String? = null) {
        // A null or empty url falls back to the built-in default endpoint.
        baseUrl = if (url.isNullOrEmpty()) "https://track.example/events/v1/" else url
        APLogger.debug("AudienceHelper", "Initializing Audience with $baseUrl")

        // Sends anything queued before initialization on the IO scheduler rather than on the
        // caller's thread.
        Schedulers.io().scheduleDirect { flushInBackground() }
    }

    fun trackEvent(event: StartupTracker.Milestone) {
        val e = buildEventParams()
        e["event_name"] = event.name
        // Replaces the send-time event_time with the milestone's own timestamp. The milestone's
        // params are then merged last, so they override any built field with the same key.
        e["event_time"] = "${event.timestamp}"
        event.params?.let { e.putAll(it) }

        enqueueEvent(e.toMap())
    }

    init {
        // Handlers are invoked on the IO scheduler, so enqueueing and flushing from the bus happen
        // off the posting thread.
        EventBus.callbackRegistry
                .subscribe(BusEvent.typeOf(StartupTracker.Milestone::class.java), { onEventReceived(it) }, StartupTracker.Milestone::class.java, "StartupTracker", "default", Schedulers.io())
    }

    private fun onEventReceived(it: BusEvent) {
        // A null payload is dropped without tracking.
        val event = (it.payload as StartupTracker.Milestone?) ?: return
        if(trackedEvents.contains(event.name)) {
            trackEvent(event)
        }
    }

    private fun flushInBackground() {
        flushEvents()
    }
}
