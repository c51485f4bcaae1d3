/*
 * Robolectric tests of what the SDK sets up when the app starts: app properties and localizations,
 * session values for a TV build, local storage, the crash handler, the installation id, and
 * plug-ins from a kept manifest. The restart tests change state, call persist, then restart and
 * read what the fresh start restored. The last tests cover the config store's merge rules, how the
 * device locale chooses among the localizations, and plug-in strings in the UI language.
 */
package com.calletro

import android.content.Intent
import android.os.Looper
import com.calletro.app.CustomApplication
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.AppData
import com.calletro.util.LocaleUtil
import com.calletro.util.LocalizationHelper
import com.calletro.util.OSUtil
import com.calletro.util.PreferenceUtil
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.OkHttpWrapper
import com.drabelix.testing.restart
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The app SDK started with the app: its properties, config store, locale and plug-in strings. */
@RunWith(RobolectricTestRunner::class)
class AppSdkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theSdkStartsWithTheApp() {
        val passedOn = mutableListOf<Throwable>()
        // A handler is installed before the start so the test can see the SDK wrap it and forward
        // crashes to it.
        val previousHandler = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        startAppSdk(app)

        assertEquals("tvbridge", AppData.getProperty("accountId"))
        assertEquals(listOf("en", "en-GB", "fr"), AppData.getAvailableLocalizations())
        assertEquals("en", CustomApplication.getUILanguage())
        assertTrue(OSUtil.isTv())
        assertEquals("android_tv", SessionStorage.get(SessionStorage.PLATFORM))
        assertEquals("tv", SessionStorage.get(SessionStorage.DEVICE_TYPE))
        assertEquals("google_play", SessionStorage.get(SessionStorage.STORE))
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, SessionStorage.get(SessionStorage.OS_VERSION))
        LocalStorage.set("key", "plain")
        // The plain and secure stores keep separate values under the same key.
        LocalStorage.setSecure("key", "secret")
        assertEquals("plain", LocalStorage.get("key"))
        assertEquals("secret", LocalStorage.getSecure("key"))
        // The shared HTTP client is checked only by its wrapper type.
        assertTrue(ConnectionManager.calletro2HttpClient is OkHttpWrapper)
        // A debug build mails its crashes, then passes them on.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // The start replaced the default handler with its own.
        assertNotSame(previousHandler, handler)
        val crash = IllegalStateException("crash")
        // Calling the handler directly on the test thread forwards the same exception object and
        // starts a send intent.
        handler.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), passedOn)
        // nextStartedActivity takes the intent the handler started, which holds the recipient and
        // a subject made of a fixed prefix and the application id.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("crashes@localhost"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("crash log - com.drabelix.tvbridge", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // The installation id is made at the first start and kept.
        val uuid = UUIDUtil.getUUID()
        assertNotNull(uuid)
        restart(app)
        // The restart keeps storage, so the session holds the same UUID that the first start made.
        assertEquals(uuid, SessionStorage.get(SessionStorage.UUID))
    }

    @Test
    fun theStoredPluginManifestsPluginsStartWithTheApp() {
        startAppSdk(app)
        // The list is cleared after the first start, so only plug-ins made by the restart are
        // counted.
        SwitchablePlugin.created.clear()
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("monitor", "error_monitoring", SwitchablePlugin::class.java),
            pluginEntry("push", "push_provider", RecordingPushPlugin::class.java, """{"app_key":"k"}""")))
        // Push is turned off in local storage before the restart, so the push plug-in starts with
        // enabled=false.
        LocalStorage.set("push_notifications_enabled", "false")
        // Waits until the app data is written, so that the restart reads it.
        persist()

        restart(app)

        // The restart makes exactly one SwitchablePlugin, and its models list holds the entry's
        // id.
        assertEquals(listOf("monitor"), (SwitchablePlugin.created.single() as SwitchablePlugin).models)
        val push = PluginManager.getInstance().getInitiatedPlugin("push")!!.instance as RecordingPushPlugin
        assertTrue(push.started)
        assertEquals(false, push.enabled)
        // The entry's configuration JSON reaches the plug-in as a string map.
        assertEquals(mapOf("app_key" to "k"), push.params)
    }

    @Test
    fun theConfigStoreMergesTheAssetOverWhatWasKept() {
        startAppSdk(app)
        // The asset's values win over kept ones: accountId returns to tvbridge after the restart.
        // Keys the asset lacks, such as the remote configuration and the store, are kept.
        AppData.setProperty("accountId", "changed")
        AppData.setRemoteConfigurationJson("""{"feature":"on"}""")
        AppData.setApplicationStore(AppData.ApplicationStore.amazon)
        persist()

        restart(app)
        assertEquals("tvbridge", AppData.getProperty("accountId"))
        assertEquals("""{"feature":"on"}""", AppData.getRemoteConfigurationJson())
        assertEquals(AppData.ApplicationStore.amazon, AppData.getApplicationStore())

        // Another app version drops the kept remote configuration.
        AppData.setProperty("zappVersionId", "0")
        // The changed version is persisted, so the restart compares the asset's version against
        // the kept 0.
        persist()
        restart(app)
        // The asset's version, 1, is restored.
        assertNull(AppData.getRemoteConfigurationJson())
        assertEquals("1", AppData.getProperty("zappVersionId"))
    }

    /**
     * Reads the stored AppDataJson before and after persistAppData, idling the main looper until
     * the string changes, because the write finishes later. A caller must have changed something
     * first, or the wait runs out.
     */
    private fun persist() {
        val before = PreferenceUtil.getInstance().getStringPref("AppDataJson", "")
        AppData.persistAppData(app)
        runUntil(message = "app data kept") {
            shadowOf(Looper.getMainLooper()).idle()
            PreferenceUtil.getInstance().getStringPref("AppDataJson", "") != before
        }
    }

    @Test
    fun theDeviceLocaleChoosesAmongTheSupportedLocalizations() {
        startAppSdk(app)
        // Returns the UI language when selectLocalization accepts the locale, and null otherwise.
        fun chosen(locale: Locale, supported: List<String>) =
            if (CustomApplication.selectLocalization(locale, supported)) CustomApplication.getUILanguage() else null
        // Trace: UK matches en-GB exactly. US has no en-US, so it falls back to the bare en
        // wherever that sits in the list. With no en, the first other en region listed, en-AU, is
        // taken. German matches nothing.
        assertEquals("en-GB", chosen(Locale.UK, listOf("en", "en-GB", "fr")))
        assertEquals("en", chosen(Locale.US, listOf("fr", "en-GB", "en")))
        assertEquals("en-AU", chosen(Locale.US, listOf("fr", "en-AU", "en-CA")))
        assertNull(chosen(Locale.GERMANY, listOf("fr", "en")))
    }

    @Test
    fun theUiLanguageIsSetAndKept() {
        startAppSdk(app)
        // Setting the language updates AppData's locale and the session's UI language together,
        // and the restart keeps it.
        LocaleUtil.setAppLanguage("fr")
        assertEquals("fr", AppData.getLocale().language)
        assertEquals("fr", SessionStorage.get(SessionStorage.UI_LANGUAGE))

        restart(app)
        assertEquals("fr", CustomApplication.getUILanguage())
        assertEquals("fr", AppData.getLocale().language)
        // de is not one of the available localizations (en, en-GB, fr), so it is refused.
        assertThrows(IllegalArgumentException::class.java) { LocaleUtil.setAppLanguage("de") }
    }

    @Test
    fun aPluginsStringsComeFromItsConfigurationInTheUiLanguage() {
        startAppSdk(app)
        // title comes from the configuration's localizations for the UI language. more comes from
        // the entry's field initial_value. A key found in neither returns the given default.
        val localizations = """{"localizations":{"en":{"title":"Home"},"fr":{"title":"Accueil"}}}"""
        val entry = pluginEntry("theme", "general", configuration = localizations)
            .replace(""""type":"general"""", """"type":"general","localizations":{"fields":[{"key":"more","initial_value":"More"}]}""")
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(entry))

        assertEquals("Home", LocalizationHelper.fromPluginId("theme").get("title", "?"))
        assertEquals("More", LocalizationHelper.fromPluginId("theme").get("more", "?"))
        assertEquals("?", LocalizationHelper.fromPluginId("theme").get("missing", "?"))
        LocaleUtil.setAppLanguage("fr")
        // A helper fetched after the language switch reads the fr strings.
        assertEquals("Accueil", LocalizationHelper.fromPluginId("theme").get("title", "?"))
        // An unknown id gives no plug-in and counts as disabled.
        assertSame(null, PluginManager.getInstance().getPlugin("nothing"))
        assertFalse(PluginManager.getInstance().isPluginEnabled("nothing"))
    }
}
