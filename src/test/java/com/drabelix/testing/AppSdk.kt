package com.drabelix.testing

import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import androidx.startup.AppInitializer
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.app.CustomApplication
import com.calletro.core.SDKInitializer
import com.calletro.di.component.ComponentHolder
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.PreferenceUtil
import hoststandins.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app SDK as the manifest's InitializationProvider does, on a TV, with the Android
 * keystore's stand-in. Each test's app is a new process: the SDK's singletons from an earlier test
 * are dropped first. [restart] starts it again in the same app, as the next launch does.
 */
fun startAppSdk(app: Application) {
    // Installed first, ahead of the initializer below.
    AndroidKeyStoreStandIn.install()
    // SoLoader looks for the app's native libraries there.
    app.applicationInfo.nativeLibraryDir = System.getProperty("java.io.tmpdir")
    // TV mode is set before the initializer runs, so the start sees a TV.
    shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    // This must come before initializeComponent. AppInitializer's own instance is among the
    // dropped fields, so getInstance builds a new one that has not seen the component yet.
    dropSingletons()
    AppInitializer.getInstance(app).initializeComponent(SDKInitializer::class.java)
    // Runs the work that the start posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    // The start loads the app data in the background from the config host that the app's
    // properties name, where no test serves it: it ends before the test goes on.
    runUntil(message = "the start's app data load") { ShadowLog.getLogs().any { it.msg == "App data load finished" } }
}

/** [startAppSdk] on an unmetered network with decoders that the JVM host lacks, for the tests that play media. */
fun startAppSdkForPlayback(app: Application) {
    startAppSdk(app)
    useUnmeteredNetwork(app)
    // Installed after the SDK start, so the player built later sees H.264 and AAC decoders.
    FakeDecoders.install()
}

/**
 * Unlike startAppSdk, this calls the initializer's create directly and does not wait for the app
 * data load.
 */
fun restart(app: Application) {
    dropSingletons()
    SDKInitializer().create(app)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Sets each named static field to null by reflection. A field that is not there makes
 * getDeclaredField throw, which fails the test.
 */
private fun dropSingletons() {
    listOf(AppData::class.java to "_instance", PluginManager::class.java to "instance", AppInitializer::class.java to "sInstance",
        AnalyticsAgentUtil::class.java to "instance", PreferenceUtil::class.java to "instance",
        ComponentHolder::class.java to "instance").forEach { (cls, name) ->
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // This instance field is read on the DownloaderManager object itself, which is a
    // SingletonHolder, rather than statically.
    common.SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(com.calletro.downloader.DownloaderManager, null)
    // Cleared so that a UI language from an earlier test does not carry into the next start.
    CustomApplication.uiLanguage = null
    // Resets the logger to a new AndroidLogger for the next start.
    APLogger.setLogger(APLogger.AndroidLogger())
}
