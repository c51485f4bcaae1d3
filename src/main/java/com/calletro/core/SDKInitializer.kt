package com.calletro.core

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import io.reactivex.android.schedulers.AndroidSchedulers

import com.calletro.debugging.ConsoleCommands
import com.calletro.di.component.ComponentHolder
import com.calletro.plugin_manager.push_plugin.PushManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.storage.SecureSharedPreferencesRepository
import com.calletro.storage.SharedPreferencesRepository
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.utils.SessionTracker
import com.calletro.ui.utils.StartupHooks
import com.calletro.util.APDebugUtil
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.ErrorMonitoringUtil
import com.calletro.util.LocaleUtil
import com.calletro.util.OSUtil
import com.facebook.soloader.SoLoader

class SDKInitializer : Initializer<Unit> {

    companion object {
        const val TAG = "SDKInitializer"
    }

    private fun loadAppConfig(context: Context) {
        // Loading properties
        AppData.loadProperties(context)

        // always false: both values are constants
        if ("google" == "amazon" && AppData.ApplicationStore.android == AppData.getApplicationStore()) {
            AppData.setApplicationStore(AppData.ApplicationStore.amazon)
        }
    }

    private fun setTvPlatform() {
        // if run on non tv - no need to set the session
        if (!OSUtil.isTv()) return

        SessionStorage.set("platform", "android_tv")
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        initializeApp(context = context)
    }

    private fun initializeApp(context: Context) {
        Log.d(TAG, "Initializing Calletro Application")

        // Native libraries are loaded before anything else that may call into them.
        SoLoader.init(context, false)

        // Init AppContext
        AppContext.set(context)
        // Properties must be loaded before later steps read app data, such as the locale and
        // console commands.
        loadAppConfig(context)

        // Assumes the given context can yield the Application; a non-Application
        // applicationContext would throw here.
        ErrorMonitoringUtil.initPlugins(context.applicationContext as Application)

        // Storage must be ready before SessionStorage and debug features read or write values.
        LocalStorage.init(
            SharedPreferencesRepository(context),
            SecureSharedPreferencesRepository(context)
        )
        // Initialize locale
        LocaleUtil.initialize()

        // Initialize the manager with your application context!
        SessionStorage.init(context)

        // must be called after SessionStorage init
        setTvPlatform()

        ComponentHolder.getInstance()

        // creating ConsoleCommands instance, so it will register itself to listen to the EventBus
        ConsoleCommands.registry

        // Runs after the command registry exists, so debug tooling started here can register its
        // own handlers.
        APDebugUtil.OnApplicationLoaded(context)

        PushManager.initPushProviders(context)

        // The app data (configurations, layout, cell styles, presets mapping, endpoints) is loaded
        // and cached for the app loader; the analytics agents are then made from its plug-ins, on the
        // main thread, where their debug toasts can show.
        AppDataLoader.initialize(context).observeOn(AndroidSchedulers.mainThread()).subscribe({
            AnalyticsAgentUtil.getInstance().onAnalyticsDataLoaded(context)
            APLogger.debug(TAG, "App data load finished")
        }, { APLogger.error(TAG, "App data was not loaded", it) })

        // A new session and "launch_app" after a long time in the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(SessionTracker())
        // The plug-ins' consent notices and start-up hooks run on the first activity.
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(StartupHooks)
    }
}
