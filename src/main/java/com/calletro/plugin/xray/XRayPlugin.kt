/*
 * Settings arrive through setPluginModel, which uses the stored copy, or through setSettings.
 * applySettings saves them, posts them to observers and rebuilds the sink list. It then installs
 * the logger, the crash handler, the notification and the shortcut. Every APLogger call goes
 * through dispatch, which builds one Event and hands it to each sink whose lowest level the event
 * reaches. The sink list and the crash-reporting flag are shared between applySettings and the
 * logging threads, and only the timing sink can survive a rebuild.
 */
package com.calletro.plugin.xray

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.audience.AudienceHelper
import com.calletro.plugin.xray.network.RequestManipulator
import com.calletro.plugin.xray.remoteprovision.IIPLogger
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.sinks.WebSocketSink
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.logging.IAPLogger
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import config.LogLevelSetting
import config.Settings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The X-Ray debug tools plug-in: keeps X-Ray's settings and applies them. The app's log goes, as
 * X-Ray events, to the sinks that the settings switch on, each from its lowest level: the device
 * log, memory, a file, the timing file, a remote console (a ws:// target) or a remote logger (an
 * http target, or the bucket that a PIN activates). The settings also show a notification and a
 * launcher shortcut to the tools, and report crashes to the sinks. The plug-in also starts the
 * audience tracker of the start-up milestones.
 */
class XRayPlugin : GenericPluginI {
    /**
     * Holds the last applied settings for LiveData observers; postValue lets applySettings run on
     * any thread.
     */
    private val settingsObservable = MutableLiveData<Settings>()
    /**
     * Pairs of lowest level and sink; it is a copy-on-write list, so dispatch iterates a snapshot
     * while applySettings clears and refills it.
     */
    private val sinks = CopyOnWriteArrayList<Pair<LogLevel?, ISink>>()
    /**
     * Fetched from AppContext on each use rather than kept in a field.
     */
    private val context: Context get() = AppContext.get()

    /** The last events, for the event log. */
    val memory = ArrayDeque<Event>()

    /**
     * The plug-in model is not read: the stored settings, or the defaults, are applied again, so
     * sinks switched on in the last session come back at load.
     */
    override fun setPluginModel(plugin: Plugin) {
        applySettings(getSettings())
        AudienceHelper.initialize(AppData.getProperty("audience_event_url"))
    }

    /**
     * Parsed from local storage on every call, so each caller gets a new object; Settings()
     * supplies the defaults when nothing is stored.
     */
    fun getSettings(): Settings =
        LocalStorage.get(SETTINGS_KEY, NAMESPACE)?.let { gson.fromJson(it, Settings::class.java) } ?: Settings()

    fun setSettings(settings: Settings) = applySettings(settings)

    fun getEffectiveSettings() = getSettings()

    fun getSettingsObservable(): LiveData<Settings> = settingsObservable

    fun applySettings(settings: Settings) {
        // Saved first, so the next getSettings call and the next launch see these settings.
        LocalStorage.set(SETTINGS_KEY, gson.toJson(settings), NAMESPACE)
        settingsObservable.postValue(settings.copy())
        // A running timing sink is kept while timing logging stays on, so its file is not begun anew.
        val timing = if (settings.getTimingLogging() == true) sinks.firstNotNullOfOrNull { it.second as? TimingSink } ?: TimingSink() else null
        // Every other Closeable sink from the previous settings is closed before the list is
        // cleared; the kept timing sink is skipped.
        sinks.forEach { if (it.second !== timing) (it.second as? Closeable)?.close() }
        sinks.clear()
        // Each sink is added even when its level is null; dispatch then skips it, so an unset
        // level switches that sink off.
        sinks += settings.adbLogLevel.level() to adbSink
        sinks += settings.memoryLogLevel.level() to memorySink
        sinks += settings.fileLogLevel.level() to fileSink
        // The timing and remote sinks take every level from verbose up.
        timing?.let { sinks += LogLevel.verbose to it }
        // An empty target counts as none; a target that starts with "ws", "wss" included, gets a
        // WebSocketSink, and any other gets a RemoteSink.
        settings.remoteTargetUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            try {
                sinks += LogLevel.verbose to if (url.startsWith("ws")) WebSocketSink(url) else RemoteSink(url)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "The remote target $url is not a URL; no remote sink", e)
            }
        }
        // The remote logger needs both a URL and a non-empty token.
        settings.remoteLogUrl?.takeIf { !settings.remoteLogToken.isNullOrEmpty() }?.let { url ->
            try {
                sinks += LogLevel.verbose to RemoteSink(url)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "The remote log $url is not a URL; no remote sink", e)
            }
        }
        // Installed again on every apply; it reads the sinks at each call, so the rebuilt list
        // takes effect at once.
        APLogger.setLogger(logger)
        // Kept in the companion, so an installed CrashReporter sees the change without being
        // replaced.
        crashReporting = settings.crashReporting == true
        // An existing CrashReporter is left in place, so the handler is never chained twice;
        // turning reporting off leaves it installed but silent.
        Thread.getDefaultUncaughtExceptionHandler().let { if (crashReporting && it !is CrashReporter) Thread.setDefaultUncaughtExceptionHandler(CrashReporter(it)) }
        // Both follow the settings on every apply: false cancels the notification and removes the
        // shortcut.
        showNotification(settings.showNotification == true)
        showShortcut(settings.shortcutEnabled == true)
    }

    private fun LogLevelSetting?.level() = this?.level

    /**
     * A sink takes the event only when the event's level is at or above the sink's lowest level in
     * LogLevel's order; one Event is shared by all sinks.
     */
    private fun dispatch(level: LogLevel, tag: String, message: String, data: Map<String, Any>?, e: Throwable?) {
        val event = Event(tag, "app", System.currentTimeMillis(), level.level, message, data, null, e)
        sinks.forEach { (lowest, sink) -> if (lowest != null && level >= lowest) sink.log(event) }
    }

    private val adbSink = object : ISink {
        override fun log(event: Event) {
            // The priority is Log.VERBOSE plus the event's level number, e.g. 0 prints at VERBOSE
            // (2) and 4 at ERROR (6), and the data and the stack trace are added to the message.
            Log.println(Log.VERBOSE + event.level, event.category,
                event.message + (event.data?.let { " $it" } ?: "") + (event.exception?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        }
    }

    private val memorySink = object : ISink {
        // Locks on the deque, so loggers on different threads do not corrupt it; past
        // MEMORY_EVENTS the oldest event goes, e.g. the 1001st event removes the first.
        override fun log(event: Event) = synchronized(memory) {
            memory.addLast(event)
            if (memory.size > MEMORY_EVENTS) memory.removeFirst()
        }
    }

    private val fileSink = object : ISink {
        override fun log(event: Event) = synchronized(this) {
            // Locking on the sink keeps appends from interleaving; each line reads like "1234
            // error Net: timed out", with the level named by the LogLevel at the event's level
            // index.
            File(context.filesDir, "xray.log").appendText("${event.timestamp} ${LogLevel.values()[event.level]} ${event.category}: ${event.message}\n")
        }
    }

    /** Posts the events, one batch each, to a remote logger's postBatchEvents, without their exceptions. */
    private class RemoteSink(url: String) : ISink {
        /**
         * Scalars comes first, so String answers are read as plain text, while Gson, with
         * skipExceptions, writes the event list without its exceptions.
         */
        private val service = Retrofit.Builder().baseUrl(url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setExclusionStrategies(skipExceptions).create()))
            .build().create(IIPLogger::class.java)

        /**
         * Sends one request per event and ignores the answers; failures go to Log rather than
         * APLogger, so a failed post does not log itself again.
         */
        override fun log(event: Event) = service.logBatch(listOf(event)).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {}
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e(TAG, "Remote log failed", t)
            }
        })
    }

    /**
     * Maps each IAPLogger overload to dispatch at its level; only the error overloads that take a
     * Throwable pass an exception on.
     */
    private val logger = object : IAPLogger {
        override fun debug(tag: String, message: String) = dispatch(LogLevel.debug, tag, message, null, null)
        override fun error(tag: String, message: String) = dispatch(LogLevel.error, tag, message, null, null)
        override fun info(tag: String, message: String) = dispatch(LogLevel.info, tag, message, null, null)
        override fun verbose(tag: String, message: String) = dispatch(LogLevel.verbose, tag, message, null, null)
        override fun warn(tag: String, message: String) = dispatch(LogLevel.warning, tag, message, null, null)
        override fun debug(tag: String, message: String, params: Map<String, Any>) = dispatch(LogLevel.debug, tag, message, params, null)
        override fun error(tag: String, message: String, e: Throwable) = dispatch(LogLevel.error, tag, message, null, e)
        override fun info(tag: String, message: String, params: Map<String, Any>) = dispatch(LogLevel.info, tag, message, params, null)
        override fun verbose(tag: String, message: String, params: Map<String, Any>) = dispatch(LogLevel.verbose, tag, message, params, null)
        override fun warn(tag: String, message: String, params: Map<String, Any>) = dispatch(LogLevel.warning, tag, message, params, null)
        override fun error(tag: String, message: String, params: Map<String, Any>) = dispatch(LogLevel.error, tag, message, params, null)
        // The network log passes a null exception for an HTTP error answer.
        override fun error(tag: String, message: String, e: Throwable?, params: Map<String, Any>) = dispatch(LogLevel.error, tag, message, params, e)
    }

    private fun showNotification(show: Boolean) {
        val notifications = NotificationManagerCompat.from(context)
        // cancel returns Unit, so this return ends the call once the notification is removed.
        if (!show) return notifications.cancel(NOTIFICATION_ID)
        // Creating the channel on every call does no harm, because an existing channel keeps all
        // its settings except name and description.
        notifications.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("X-Ray").build())
        // Android 12 and later require a mutability flag, and FLAG_UPDATE_CURRENT updates an
        // existing PendingIntent in place.
        val open = PendingIntent.getActivity(context, 0, openIntent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Ongoing, so the user cannot swipe it away.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle("X-Ray")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        try {
            notifications.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notifications are not allowed", e)
        }
    }

    private fun showShortcut(show: Boolean) {
        // Removed by id, and pushDynamicShortcut adds or updates the single shortcut with that id.
        if (!show) return ShortcutManagerCompat.removeDynamicShortcuts(context, listOf(SHORTCUT_ID))
        // A shortcut's intent must have an action, so ACTION_VIEW is set.
        ShortcutManagerCompat.pushDynamicShortcut(context, ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
            .setShortLabel("X-Ray").setIntent(openIntent().setAction(Intent.ACTION_VIEW)).build())
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context.
     */
    private fun openIntent() = Intent(context, LogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    companion object {
        private const val TAG = "XRayPlugin"
        private const val NAMESPACE = "xray"
        private const val SETTINGS_KEY = "settings"
        private const val CHANNEL = "xray"
        private const val NOTIFICATION_ID = 0x7a1
        private const val SHORTCUT_ID = "xray"
        private const val MEMORY_EVENTS = 1000
        private val gson = Gson()
        // Makes Gson skip any field whose type is Throwable or a subclass of it, so a RemoteSink
        // body carries no exception.
        private val skipExceptions = object : ExclusionStrategy {
            override fun shouldSkipField(field: FieldAttributes) = false
            override fun shouldSkipClass(type: Class<*>) = Throwable::class.java.isAssignableFrom(type)
        }

        // Volatile, so the handler on a crashing thread reads the value applySettings last wrote
        // on another thread.
        @Volatile
        private var crashReporting = false

        // Runs once, when the class is first loaded, so the request interceptor is registered
        // before any settings are applied.
        init {
            DynamicInterceptors.add("RequestManipulator", RequestManipulator())
        }

        /** Logs an uncaught exception to the sinks while crash reporting is on, then passes it on. */
        private class CrashReporter(private val next: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, e: Throwable) {
                // The crash is logged to the sinks through APLogger, then the previous handler, if
                // there is one, still runs.
                if (crashReporting) APLogger.error("Crash", "Uncaught exception in ${thread.name}", e)
                next?.uncaughtException(thread, e)
            }
        }

        /** The manifest's X-Ray plug-in, made by the plug-in manager; null when it names none. */
        @JvmStatic
        fun getInstance(): XRayPlugin? = PluginManager.getInstance().getPluginInstance(XRayPlugin::class.java)
    }
}
