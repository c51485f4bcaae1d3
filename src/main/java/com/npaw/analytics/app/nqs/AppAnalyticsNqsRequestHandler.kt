/*
 * Queues analytics session requests and sends them one at a time through CoreAnalytics on a
 * background IO coroutine. execute asks paramsRepository for the parameters listed in PARAMS_MAP
 * for the event, lets each WillSendRequestListener see the map, then puts the request on a
 * blocking deque. A worker loop drains that deque by blocking on take. Beats skip the queue:
 * startBeats registers a periodic push whose callback computes the time since the last beat, and
 * forceSendBeat pushes one beat directly. destroy cancels the worker scope and enqueues a marker
 * request, so the blocked worker wakes, clears the queue and finishes, which marks the handler
 * destroyed.
 */
package com.npaw.analytics.app.nqs

import android.os.SystemClock
import com.npaw.analytics.app.WillSendRequestListener
import com.npaw.analytics.utils.Log.analytics
import com.npaw.core.CoreAnalytics
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.params.repository.ParamsRepository
import com.npaw.shared.extensions.Log
import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class AppAnalyticsNqsRequestHandler(
    private val eventConsumer: EventConsumer,
    private val httpMethod: HttpMethod,
    private val coreAnalytics: CoreAnalytics,
    private val paramsRepository: ParamsRepository,
    private val arrayWillSendListeners: List<WillSendRequestListener>,
) {
    companion object {
        private const val PARAM_DIFF_TIME = "diffTime"
        private const val INFINITY_SESSION_START = "infinity/session/start"
        private const val INFINITY_SESSION_EVENT = "infinity/session/event"
        private const val INFINITY_SESSION_NAV = "infinity/session/nav"
        private const val INFINITY_SESSION_BEAT = "infinity/session/beat"
        private const val INFINITY_SESSION_STOP = "infinity/session/stop"
    }

    /**
     * Set when the worker coroutine completes, or by destroy's watcher after about one second.
     * Once it is set, execute, forceSendBeat and startBeats do nothing.
     */
    @Volatile
    var isDestroyed = false
        private set

    /**
     * Set as soon as destroy starts, so new work is refused while the worker is still draining the
     * queue.
     */
    @Volatile
    var isDestroying = false
        private set

    /**
     * Unbounded deque shared by callers of execute and the single worker loop. take blocks until
     * an item is present.
     */
    private val requestQueue = LinkedBlockingDeque<AppAnalyticsRequest>()

    /**
     * Marker request put by destroy. executeRequest recognises it and clears the queue instead of
     * sending it.
     */
    private val DESTROY_SERVICE_REQUEST = AppAnalyticsRequest("DESTROY_SERVICE", hashMapOf())
    /**
     * Base for a beat's diffTime. startBeats resets it, and every executeBeats call moves it
     * forward.
     */
    private var lastSentElapsedRealtime = SystemClock.elapsedRealtime()

    /**
     * Kept separate from coroutineScope so that destroy's watcher can still run after the worker
     * scope is cancelled. Its exception handler discards failures.
     */
    private val destroyScope = CoroutineScope(
        context = Dispatchers.IO +
            CoroutineExceptionHandler { _, _ -> }
    )

    /***********************
     * POST INFINITY PAYLOAD
     **********************/
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private val coroutineScope = CoroutineScope(
        context = Dispatchers.IO + exceptionHandler
    )
    /**
     * The loop keeps going after cancellation as long as requests remain, so items queued before
     * the marker are still sent. It stops only when the scope is inactive and the queue is empty.
     */
    private val requestJob = coroutineScope.launch {
        while (this.isActive || requestQueue.size > 0) {
            executeRequest()
        }
    }.invokeOnCompletion {
        isDestroyed = true
    }

    /**
     * The getter builds a new map on each access. An event with no entry yields an empty key list.
     */
    private val PARAMS_MAP: Map<String, List<String>>
        get() = hashMapOf(
            INFINITY_SESSION_START to listOf(
                "appName",
                "appReleaseVersion",
                "contentLanguage",
                "connectionType",
                "deviceInfo",
                "deviceUUID",
                "dimensions",
                "ip",
                "isp",
                "language",
                "navContext",
                "obfuscateIp",
                "privacyProtocol",
                "param1",
                "param2",
                "param3",
                "param4",
                "param5",
                "param6",
                "param7",
                "param8",
                "param9",
                "param10",
                "param11",
                "param12",
                "param13",
                "param14",
                "param15",
                "param16",
                "param17",
                "param18",
                "param19",
                "param20",
                "referer",
                "username",
                "userType",
                "adsBlocked",
                "edid",
                "triggeredEvents",
            ),
            INFINITY_SESSION_EVENT to listOf(
                "navContext",
                "triggeredEvents",
            ),
            INFINITY_SESSION_NAV to listOf(
                "navContext",
                "username",
                "triggeredEvents",
            ),
            INFINITY_SESSION_BEAT to listOf(
                "sessionMetrics"
            ),
            INFINITY_SESSION_STOP to listOf(
                "sessionMetrics",
                "triggeredEvents",
            ),
        )

    /**
     * take blocks the IO thread until something is queued. When isEnabled() is false, the request
     * still goes through pushData, but with EventConsumer.BLACK_HOLE instead of eventConsumer.
     */
    private fun executeRequest() {
        val request = requestQueue.take()
        if (request == DESTROY_SERVICE_REQUEST) {
            // Anything queued behind the marker is dropped unsent.
            requestQueue.clear()
        } else {
            coreAnalytics.apply {
                pushData(
                    consumer = if (isEnabled()) eventConsumer else EventConsumer.BLACK_HOLE,
                    service = request.service,
                    method = httpMethod,
                    params = request.params,
                    onSuccess = request.onSuccessCallback,
                    onFail = request.onFailCallback
                )
            }
        }
    }

    fun destroy() {
        if (!isDestroyed && !isDestroying) {
            isDestroying = true
            try {
                // Cancelling only ends the loop once the queue is empty. take is a blocking Java
                // call and does not react to coroutine cancellation, so the marker put on the next
                // line is what wakes the worker.
                coroutineScope.cancel()
            } catch (_: Exception) {}
            requestQueue.put(DESTROY_SERVICE_REQUEST)
            destroyScope.launch {
                try {
                    // Polls every 50 ms for up to 1000 ms, about 20 checks, for the worker to mark
                    // itself destroyed.
                    withTimeout(1000) {
                        while (!isDestroyed) {
                            delay(50L)
                        }
                    }
                } catch (_: TimeoutCancellationException) {
                    // If the worker has not finished in time, pending requests are discarded and
                    // only the marker is left. isDestroyed is then forced true regardless.
                    requestQueue.clear()
                    requestQueue.add(DESTROY_SERVICE_REQUEST)
                }
                isDestroyed = true
            }.invokeOnCompletion {
                // Once the watcher is done, destroyScope cancels itself.
                try {
                    destroyScope.cancel("AppAnalytics instance destroyed through destroy()")
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Used as the periodic push callback and by forceSendBeat. For example, if the last beat was
     * at 10000 ms and now is 40000 ms, diffTime is "30000" and 40000 becomes the new base.
     * Listeners are called with the beat service name.
     */
    private fun executeBeats(): Map<String, String> {
        val now = SystemClock.elapsedRealtime()
        val diffTime: Long = now - lastSentElapsedRealtime
        lastSentElapsedRealtime = now

        val params = mutableMapOf<String, String>().apply {
            put(PARAM_DIFF_TIME, diffTime.toString())
        }
        val keyParams: MutableList<String> = LinkedList<String>().apply {
            PARAMS_MAP[INFINITY_SESSION_BEAT]?.let { keyParamsForHost ->
                addAll(keyParamsForHost)
            }
        }

        val infinityParams = paramsRepository.getParams(keyParams, params).toMutableMap()

        arrayWillSendListeners.forEach { listener ->
            listener.willSendRequest(INFINITY_SESSION_BEAT, infinityParams)
        }

        return infinityParams
    }

    /***********************
     * PUBLIC METHODS
     **********************/

    @JvmOverloads
    fun execute(
        event: String?,
        extraParams: Map<String, String>? = emptyMap(),
        onSuccess: (() -> Unit)? = {},
        onFail: (() -> Unit)? = {},
    ) {
        // Calls made after destroy has started are dropped, and neither callback runs.
        if (!isDestroying && !isDestroyed) {
            val successCallback = onSuccess ?: {}
            val failCallback = onFail ?: {}

            // Null extras are treated as an empty map.
            val upperCasePlaybackParams = extraParams ?: emptyMap()

            if (event == null) {
                Log.analytics.warn("`execute` : wrong params, event is null. Ignoring...")
                return
            }

            val keyParams: MutableList<String> = LinkedList<String>().apply {
                PARAMS_MAP[event]?.let { keyParamsForHost ->
                    addAll(keyParamsForHost)
                }
            }

            // The extras are passed to paramsRepository together with the keys listed for this
            // event.
            val infinityParams = paramsRepository.getParams(
                keyParams,
                upperCasePlaybackParams
            ).toMutableMap()

            // Listeners run in list order on the same map. Whatever the map holds after the last
            // listener is what gets queued.
            arrayWillSendListeners.forEach { listener ->
                listener.willSendRequest(event, infinityParams)
            }

            requestQueue.add(
                AppAnalyticsRequest(event, infinityParams, successCallback, failCallback)
            )
        }
    }

    /**
     * Sent right away through pushData rather than through the queue, and always to eventConsumer,
     * whatever isEnabled() returns.
     */
    fun forceSendBeat() {
        if (!isDestroying && !isDestroyed) {
            coreAnalytics.pushData(
                consumer = eventConsumer,
                service = INFINITY_SESSION_BEAT,
                method = httpMethod,
                params = executeBeats()
            )
        }
    }

    /**
     * Calls stopBeats first, which sends one beat and removes any earlier registration, so at most
     * one periodic beat is registered. The base time is then reset, so the first periodic diffTime
     * counts from here.
     */
    fun startBeats() {
        if (!isDestroying && !isDestroyed) {
            stopBeats()

            lastSentElapsedRealtime = SystemClock.elapsedRealtime()

            coreAnalytics.apply {
                // The beat interval comes from the core fastDataConfig.
                val interval = fastDataConfig.getBeatTimeMS()

                pushPeriodicDataFromCallback(
                    id = INFINITY_SESSION_BEAT,
                    consumer = eventConsumer,
                    service = INFINITY_SESSION_BEAT,
                    timeInMS = interval,
                    method = httpMethod,
                    callback = ::executeBeats
                )
            }
        }
    }

    /**
     * Has no destroy check of its own. forceSendBeat skips sending once destroy has started, but
     * the periodic push is still unregistered.
     */
    fun stopBeats() {
        forceSendBeat()
        coreAnalytics.apply {
            unregisterPeriodicPush(INFINITY_SESSION_BEAT)
        }
    }
}
