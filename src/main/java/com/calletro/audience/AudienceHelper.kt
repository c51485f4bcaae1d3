/*
 * Builds one app_presented analytics event from account, app and device details, serializes it
 * with Gson as a single-item batch, and POSTs it as JSON to the tracker address.
 * reportAppPresented subscribes to the send on the IO scheduler. It hands the response string to
 * ReportSuccessHandler or the error to ReportErrorHandler, and both only log. Nothing is retried
 * or returned to the caller.
 */
package com.calletro.audience

import android.content.Context
import com.calletro.identityservice.UUIDUtil
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.server.ConnectionManager
import com.google.gson.GsonBuilder
import tracking.audience.event.model.AudienceEvent
import tracking.audience.event.model.EventBatch
import java.util.UUID
import rx.Observable
import rx.Emitter
import rx.schedulers.Schedulers

class AudienceHelper {
    // The tracker's address, which the app's properties may set.
    val EVENT_URL = AppData.getProperty("audience_event_url", "https://track.events.example/events/v1/")
    val APP_PRESENTED = "app_presented"

    /**
     * The returned Observable is cold: each subscription builds a fresh event with a new random id
     * and the current timestamp, and posts it again. It emits the server's reply once and then
     * completes, while exceptions from serialization or the post go to onError. buildEventData
     * runs before the try block.
     */
    fun sendAppPresentedEvent(context: Context): Observable<String> =
        Observable.create({ emitter ->
            val eventData = buildEventData(context)

            try {
                val headers = hashMapOf(
                    Pair("Content-Type", "application/json")
                )

                // Fields left null are written as JSON null rather than dropped.
                val gson = GsonBuilder().serializeNulls().create()
                val json = gson.toJson(EventBatch(listOf(eventData)))

                emitter.onNext(ConnectionManager.doPost(EVENT_URL, json, headers))

                emitter.onCompleted()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)

    fun buildEventData(context: Context): AudienceEvent {
        return AudienceEvent.Builder().run {
            eventName(APP_PRESENTED)
            eventId(UUID.randomUUID().toString())
            timestamp(System.currentTimeMillis().toString())
            accountId(AppData.getCrossDomainAccountId())
            zappVersionId(AppData.getProperty("zappVersionId"))
            appFamilyId(AppData.getProperty("appFamilyId"))
            bundleIdentifier(OSUtil.getPackageName())
            appVersion(OSUtil.getAppVersion(context))
            sdkVersion(AppData.getProperty("ZappSdkVersion"))
            // Yields either "tv android" or "mobile android".
            deviceType("${if (OSUtil.isTv()) "tv" else "mobile"} android")
            osVersion(OSUtil.getAPIVersion().toString())
            deviceModel(OSUtil.getDeviceModel())
            platform("android")
            deviceId(UUIDUtil.getUUID(context))
            build()
        }
    }

    /**
     * The subscription is not kept, so the caller cannot cancel the send or see its result.
     */
    fun reportAppPresented(context: Context) {
        sendAppPresentedEvent(context)
            .subscribeOn(Schedulers.io())
            .subscribe(ReportSuccessHandler, ReportErrorHandler)
    }
}
