/*
 * Keeps one in-memory store of string values for the process, grouped by namespace under a single
 * "zapp" root and filled with device, app and locale data by init. Callers read and change it
 * through get, set and remove. Each set, remove and removeNamespace posts a storage event naming
 * the key, the namespace and the session storage type, while init and notifyChange instead wake
 * the observers added with registerChanges. Call init with a Context before reading the default
 * namespace, because until then it is empty.
 */
package com.calletro.session

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import com.calletro.app.CustomApplication
import com.calletro.identityservice.UUIDUtil
import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents
import com.calletro.util.APDebugUtil
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.serialization.SerializationUtils
import java.util.Observable
import java.util.Observer

/**
 * Storage for globals available in one session.
 */
@Suppress("unused")
object SessionStorage {

    private const val TAG = "SessionStorage"
    /**
     * Must equal the namespace key created in the session map below, or init finds no namespace to
     * fill.
     */
    const val DEFAULT_NAMESPACE = "calletro.v2"

    /**
     * Holds the string form of a two-entry map, not a nested namespace.
     */
    const val CALLETRO2 = "calletro2"

    const val LANGUAGE = "language"
    const val COUNTRY = "country"
    const val LOCALE = "locale"
    const val ZAPP_ACCOUNT_ID = "zapp_account_id"
    const val UUID = "uuid"
    const val SESSION_ID = "session_id"
    const val ACCOUNT_ID = "accountId"

    const val PLATFORM = "platform"
    const val STORE = "store"
    const val FAMILY_ID = "app_family_id"
    const val IS_RTL = "is_rtl"
    const val ACCOUNTS_ACCOUNT_ID = "accountsAccountId"

    const val VERSION_NAME = "version_name"

    const val BUILD_VERSION = "build_version"
    const val BUCKET_ID = "bucket_id"
    const val VERSION_ID = "version_id"
    const val SDK_VERSION = "sdk_version"

    const val LANGUAGES = "languages"
    const val UI_LANGUAGE = "uiLanguage"
    const val RIVERS_CONFIGURATION_ID = "rivers_configuration_id"

    const val KEY_DEFAULT_LAYOUT_ID = "default_layout_id"
    const val KEY_ACTIVE_LAYOUT_ID = "active_layout_id"

    const val APP_NAME = "app_name"
    const val APPLICATION_ENVIRONMENT = "application_environment"

    const val VERSION = "ver"
    const val OS_TYPE = "os_type"
    const val REACT_NATIVE_PACKAGER_ROOT = "react_native_packager_root"

    const val DEVICE_NAME = "deviceName"
    const val DEVICE_MAKE = "deviceMake"
    const val DEVICE_MODEL = "deviceModel"
    const val DEVICE_WIDTH = "deviceWidth"
    const val DEVICE_HEIGHT = "deviceHeight"
    const val OS_VERSION = "osVersion"
    const val USER_AGENT_KEY = "userAgent"
    const val URL_SCHEME_KEY = "urlScheme"
    const val API_SECRET_KEY = "apiSecretKey"
    const val DEVICE_TYPE = "deviceType"

    // Others
    const val PLUGIN_CONFIGURATION_URL = "plugin_configuration_url"
    const val REMOTE_CONFIGURATION_URL = "remote_configuration_url"
    const val STYLES_URL = "styles_url"
    const val RIVERS_URL = "rivers_url"

    const val COUNTRY_CODE = "countryCode"
    const val LANGUAGE_LOCALE = "languageLocale"
    const val LANGUAGE_CODE = "languageCode"
    const val MODEL = "device_model"
    const val VENDOR = "device_make"

    const val BUNDLE_ID = "bundleIdentifier"
    const val ADVERTISING_ID = "advertisingIdentifier"

    /**
     * The "zapp" root maps namespace names to key/value maps, and the default namespace exists
     * from the start. Values may be null, and a key set to null stays present.
     */
    private val session = mutableMapOf<String, MutableMap<String, MutableMap<String, String?>>>(
        "zapp" to mutableMapOf("calletro.v2" to mutableMapOf())
    )

    /**
     * java.util.Observable notifies only when its changed flag is set, so setting it first makes
     * every call reach the observers; the base call clears the flag again.
     */
    class MutableObservable : Observable() {
        override fun notifyObservers() {
            setChanged()
            super.notifyObservers()
        }
    }

    private val changeEvent: Observable = MutableObservable()

    /**
     * Rebuilds the default namespace from scratch, so values written earlier with set are lost. If
     * removeNamespace dropped the default namespace, nothing is filled but observers are still
     * notified. No per-key storage events are posted here.
     */
    fun init(context: Context) {
        session["zapp"]?.get(DEFAULT_NAMESPACE)?.also { namespace ->
            // Clear all previous data first
            namespace.clear()

            // Used for screen size; device type resolves to tv when either TV check holds, then
            // tablet, else phone.
            val appContext = AppContext.get()
            // Feeds the map-shaped LOCALE value, e.g. "{language=en, country=US}", as well as the
            // language and country codes below.
            val locale = CustomApplication.getApplicationLocale()

            namespace[ACCOUNT_ID] = AppData.getProperty("accountId")
            namespace[BUNDLE_ID] = OSUtil.getBundleId()

            namespace[SessionStorage.OS_TYPE] = "android"
            namespace[SessionStorage.PLATFORM] = OSUtil.getPlatform()

            @Suppress("DEPRECATION")
            namespace[VERSION] = OSUtil.getZappAppVersion()

            namespace[CALLETRO2] = mapOf(
                "broadcasterId" to AppData.getProperty("broadcasterId"),
                "apiPrivateKey" to AppData.getProperty("apiPrivateKey")
            ).toString()

            namespace[LOCALE] = mapOf(
                "language" to locale.language,
                "country" to locale.country
            ).toString()
            namespace[DEVICE_TYPE] = if (OSUtil.isTv() || OSUtil.isFireTv(AppContext.get())) "tv" else if (OSUtil.isTablet()) "tablet" else "phone"
            namespace[DEVICE_WIDTH] = OSUtil.getScreenWidth(appContext).toString()
            namespace[DEVICE_HEIGHT] = OSUtil.getScreenHeight(appContext).toString()
            namespace[FAMILY_ID] = AppData.getProperty("appFamilyId")

            namespace[VERSION_NAME] = OSUtil.getZappAppVersion()

            namespace[SessionStorage.STORE] = AppData.getApplicationStore().zappStore.toString()

            // device data
            val vendor = Build.MANUFACTURER
            namespace[VENDOR] = vendor

            // Manufacturer and model are each stored twice, under the VENDOR/MODEL keys and under
            // the DEVICE_MAKE/DEVICE_MODEL keys.
            val model = Build.MODEL
            namespace[MODEL] = model
            namespace[APP_NAME] = context.applicationInfo.nonLocalizedLabel?.toString()
            namespace[APPLICATION_ENVIRONMENT] = APDebugUtil.getIsInDebugMode().toString()
            namespace[IS_RTL] = AppData.isRTL().toString()
            namespace[BUILD_VERSION] = OSUtil.getAppVersionCode(context).toString()
            namespace[BUCKET_ID] = AppData.getProperty("bucketId")
            namespace[VERSION_ID] = AppData.getProperty("zappVersionId")
            namespace[SDK_VERSION] = AppData.getProperty("ZappSdkVersion")
            namespace[ZAPP_ACCOUNT_ID] = AppData.getProperty("accountId")
            namespace[ACCOUNTS_ACCOUNT_ID] = AppData.getProperty("crossDomainAccountsId")

            // The normalized code is stored as LANGUAGE_CODE and is the fallback for
            // LANGUAGE_LOCALE.
            val languageCode = OSUtil.normalizeLanguageCode(locale.language)
            // A non-empty value saved in LocalStorage is used over the device language; null or
            // empty falls back to languageCode.
            val savedLanguageLocale = LocalStorage.get(LANGUAGE_LOCALE)
            namespace[LANGUAGE_LOCALE] = if (savedLanguageLocale.isNullOrEmpty()) languageCode else savedLanguageLocale
            namespace[LANGUAGE_CODE] = languageCode
            namespace[COUNTRY_CODE] = locale.country
            // Joined with commas, so ["en", "fr"] becomes "en,fr"; the URL scheme below is
            // likewise stored as one-element array text, e.g. prefix x becomes ["x"].
            val availableLocalizations = AppData.getAvailableLocalizations()
            namespace[LANGUAGES] = availableLocalizations.joinToString(separator = ",")
            namespace[UI_LANGUAGE] = CustomApplication.getUILanguage()
            namespace[RIVERS_CONFIGURATION_ID] = AppData.getProperty("riversConfigurationId")
            namespace[API_SECRET_KEY] = AppData.getProperty("apiPrivateKey")
            namespace[URL_SCHEME_KEY] = "[\"${AppData.getProperty("url_scheme_prefix")}\"]"
            namespace[DEVICE_NAME] = OSUtil.getDeviceName(context)
            namespace[DEVICE_MAKE] = vendor
            namespace[DEVICE_MODEL] = model
            namespace[OS_VERSION] = "Android " + Build.VERSION.RELEASE

            // Needs a Context; the WebView default user agent string is stored unchanged.
            val userAgent = WebSettings.getDefaultUserAgent(context)
            namespace[USER_AGENT_KEY] = userAgent
            val uuid = UUIDUtil.getUUID()

            // When no UUID exists yet one is created and then stored under the UUID key.
            if (uuid == null) {
                // The second getUUID call reads back the value setUUID just created.
                UUIDUtil.setUUID()
                namespace[UUID] = UUIDUtil.getUUID()
            } else {
                namespace[UUID] = uuid
            }
        }
        // Fires only after every key is written, so observers see the complete namespace.
        changeEvent.notifyObservers()
    }

    @JvmOverloads
    @Synchronized
    fun remove(key: String, namespace: String = DEFAULT_NAMESPACE) {
        val value = session["zapp"]?.get(namespace)?.remove(key)
        value?.also {
            StorageEvents.postKeyRemoved(key, namespace, Storages.StorageType.session)
        }
    }

    /**
     * Posts the namespace-removed event even if the namespace did not exist. After the default
     * namespace is removed, init fills nothing until set recreates it.
     */
    @Synchronized
    fun removeNamespace(namespace: String) {
        session["zapp"]?.remove(namespace)
        StorageEvents.postNamespaceRemoved(namespace, Storages.StorageType.session)
    }

    /**
     * Creates a missing namespace first. A null value is kept as a null entry and posts a
     * key-removed event instead of key-changed; events are posted while the lock is held.
     */
    @Synchronized
    fun set(key: String, value: String?, namespace: String = DEFAULT_NAMESPACE) {
        if (session["zapp"]?.get(namespace) == null) {
            session["zapp"]?.put(namespace, mutableMapOf())
        }
        session["zapp"]?.get(namespace)?.put(key, value)

        value?.also {
            StorageEvents.postKeyChanged(key, namespace, Storages.StorageType.session, value)
        } ?: StorageEvents.postKeyRemoved(key, namespace, Storages.StorageType.session)
    }

    /**
     * Lets Kotlin write SessionStorage[key] = value for the default namespace.
     */
    operator fun set(key: String, value: String?) {
        set(key, value, DEFAULT_NAMESPACE)
    }

    /**
     * Returns null for an unknown namespace, an unknown key or a key set to null.
     */
    @Synchronized
    operator fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String? =
        session["zapp"]?.get(namespace)?.get(key)

    /**
     * Single-index form, SessionStorage[key], reading the default namespace.
     */
    operator fun get(key: String): String? = get(key, DEFAULT_NAMESPACE)

    /**
     * Returns the stored map itself behind a read-only type, or null when the namespace does not
     * exist.
     */
    @Synchronized
    fun getNamespace(namespace: String): Map<String, String?>? = session["zapp"]?.get(namespace)

    /**
     * Copies the namespace names into a new list, empty if the root is missing.
     */
    @Synchronized
    fun getNamespaces(): List<String> = session["zapp"]?.keys?.toList() ?: listOf()

    /**
     * A null or blank namespace serializes the whole session with "zapp" as the outer key; a named
     * namespace serializes only its key/value map; an unknown namespace yields an empty string.
     */
    @Synchronized
    fun getAll(namespace: String?): String {
        return if (namespace.isNullOrBlank()) {
            SerializationUtils.toJson(session)
        } else {
            if (session["zapp"]?.get(namespace) != null) {
                SerializationUtils.toJson(session["zapp"]?.get(namespace))
            } else {
                ""
            }
        }
    }

    /**
     * An empty string counts as blank, so this serializes the whole session.
     */
    fun getAll(): String {
        return getAll("")
    }

    /**
     * set and remove post storage events but never notify observers, so callers use this to wake
     * observers after their own changes.
     */
    fun notifyChange() {
        changeEvent.notifyObservers()
    }

    /**
     * Observers are notified only by init and notifyChange.
     */
    fun registerChanges(observer: Observer) {
        changeEvent.addObserver(observer)
    }

    /**
     * Observable ignores an observer that was never registered.
     */
    fun unRegisterChanges(observer: Observer) {
        changeEvent.deleteObserver(observer)
    }
}
