/*
 * Exposes the download manager to React Native JavaScript as a native module whose methods reply
 * through promises. Each reply is a map with the download identifier, a state name and, when
 * known, a progress value. The manager's numeric state codes always pass through mapStatus first,
 * so replies and events use the same names. Once the module is initialized, a listener pushes
 * changes to JS through the device event emitter. Enqueue finishes asynchronously: EnqueueCallback
 * keeps the promise until the manager reports success or failure.
 */
package com.calletro.downloader.reactnative

import android.net.Uri
import com.calletro.downloader.DownloadState
import com.calletro.downloader.DownloaderManager
import com.calletro.downloader.IDownloadListener
import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import downloader.EnqueueActivityHandler

class DownloadManagerBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Fetched with the application context rather than an activity, and used by every method of
     * the bridge.
     */
    private val manager: DownloaderManager = DownloaderManager.getInstance(reactContext.applicationContext)

    companion object {
        // Returned by getName, and JS finds the module under this name; the event names and log
        // tags below spell the same string out separately, so a rename must change them too.
        private const val NAME = "OfflineContentModule"
    }

    @ReactMethod
    fun cancel(downloadId: String, promise: Promise) =
        manager.removeDownload(downloadId).let {
            val data = WritableNativeMap()
            data.putString("identifier", downloadId)
            // Code 5 maps to NOT_EXISTS, so the reply marks the download as gone as soon as
            // removeDownload returns, without asking the manager for its state.
            data.putString("state", mapStatus(5))
            promise.resolve(data)
        }

    @ReactMethod
    fun delete(downloadId: String, promise: Promise) =
        manager.removeDownload(downloadId).let {
            val data = WritableNativeMap()
            data.putString("identifier", downloadId)
            data.putString("state", mapStatus(5))
            promise.resolve(data)
        }

    @ReactMethod
    fun enqueue(data: ReadableMap, promise: Promise) {
        // A null title, src or id fails its !! and is caught below, like any exception thrown
        // before enqueueDownload returns, and rejects the promise.
        try {
            // The whole JS map goes along as a HashMap; the JS id is kept only by the callback to
            // label the reply, while the manager's own request ID appears only in the log.
            manager.enqueueDownload(
                    data.getString("title")!!, data.toHashMap(), Uri.parse(data.getString("src")!!),
                    EnqueueCallback(data.getString("id")!!, promise, this))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getAllStates(promise: Promise) {
        val data = WritableNativeArray()
        // Each entry becomes one map; the progress key is left out rather than set to null when
        // the manager has none, and an unmapped state code throws out of this method.
        for ((id, state) in manager.getAllStates()) {
            val item = WritableNativeMap()
            item.putString("identifier", id)
            item.putString("state", mapStatus(state.state))
            state.progress?.let {
                item.putDouble("progress", it.toDouble())
            }
            data.pushMap(item)
        }
        promise.resolve(data)
    }

    @ReactMethod
    fun getState(downloadId: String, promise: Promise) {
        val state = manager.getDownloadState(downloadId)
        // An unknown ID rejects with the code not_found instead of resolving to null.
        if (state == null) {
            promise.reject("not_found", "Download $downloadId is not found")
            return
        }

        // Unlike the entries from getAllStates, this reply carries no identifier, since the caller
        // already passed it in.
        val data = WritableNativeMap()
        data.putString("state", mapStatus(state.state))
        if (state.progress != null) {
            data.putDouble("progress", state.progress!!.toDouble())
        }
        promise.resolve(data)
    }

    override fun initialize() {
        super.initialize()
        // The listener is installed only when React Native initializes the module, so changes made
        // before that are never emitted.
        manager.setListener(object : IDownloadListener {
            // Looked up once, when the listener object is created, and reused for every event.
            val eventEmitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

            override fun notifyChanged(entryId: String, download: DownloadState) {
                val data = WritableNativeMap()
                data.putString("identifier", entryId)
                data.putString("state", mapStatus(download.state))
                if (download.progress != null) {
                    data.putDouble("progress", download.progress!!.toDouble())
                }
                // Code 2 (IN_PROGRESS) goes to ItemProgressChanged, so a JS listener for state
                // changes alone doesn't receive progress ticks; every other code goes to
                // ItemStateChanged.
                if (download.state == 2) {
                    eventEmitter.emit("OfflineContentModule:ItemProgressChanged", data)
                } else {
                    eventEmitter.emit("OfflineContentModule:ItemStateChanged", data)
                }
            }

            override fun notifyRemoved(entryId: String, download: DownloadState) {
                val data = WritableNativeMap()
                data.putString("identifier", entryId)
                // A removal is reported as NOT_EXISTS directly, without mapStatus, and carries no
                // progress.
                data.putString("state", "NOT_EXISTS")
                eventEmitter.emit("OfflineContentModule:ItemStateChanged", data)
            }
        })
    }

    override fun getName(): String = NAME

    // Maps the downloader's numeric state codes to the state names used on the JS side
    private fun mapStatus(status: Int) = when (status) {
        // For example, codes 0 and 7 both give PREPARING and codes 1 and 5 both give NOT_EXISTS,
        // while a value such as 6 throws and fails whichever bridge call or listener asked.
        0, 7 -> "PREPARING"
        1, 5 -> "NOT_EXISTS"
        2 -> "IN_PROGRESS"
        3 -> "COMPLETED"
        4 -> "ERROR"
        else -> throw Exception("Unknown state ${status}")
    }

    /**
     * Holds the JS-side id and the promise until the manager reports back; the bridge reference
     * supplies mapStatus and the current activity.
     */
    private class EnqueueCallback(private val downloadId: String, private val promise: Promise, private val bridge: DownloadManagerBridge) : DownloaderManager.IEnqueuedCallback {
        override fun onSuccess(id: String) {
            APLogger.debug("OfflineContentModule", "Enqueued $downloadId with DownloaderManager request ID $id")
            val data = WritableNativeMap()
            data.putString("identifier", downloadId)
            // Code 0 maps to PREPARING, so the reply means queued, not yet started.
            data.putString("state", bridge.mapStatus(0))
            promise.resolve(data)
            // currentActivity is null when no activity is attached; the activity hook is then
            // skipped, and the promise has already been resolved.
            val activity = bridge.currentActivity
            if (activity != null) {
                EnqueueActivityHandler.onEnqueued(activity)
            }
        }

        override fun onFailure(e: Exception) {
            APLogger.error("OfflineContentModule", "Failed to enqueue $downloadId", e)
            promise.reject(e)
        }
    }
}
