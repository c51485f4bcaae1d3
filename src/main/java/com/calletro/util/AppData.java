/*
 * Keeps one process-wide AppData object that holds properties read from assets, locale and
 * localization choices, the store type and a few runtime flags, and saves it as JSON in
 * preferences. Every static accessor goes through getInstance, which on its first successful pass
 * replaces the fresh object with the copy rebuilt from the stored JSON. Setters that change saved
 * state raise a dirty flag shared with APDynamicConfiguration. persistAppData writes the object
 * back on a background thread only while that flag is up. loadProperties merges asset properties
 * over whatever was recovered, so it should run after recovery has had a chance.
 */
package com.calletro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calletro.BuildConfig;
import com.calletro.app.APDynamicConfiguration;
import com.calletro.app.CustomApplication;
import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.PluginManager;
import com.calletro.util.serialization.SerializationUtils;
import com.calletro.zapp.model.APAppMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * This class holds general information about the application.
 */
public class AppData
{
    private static final String TAG = AppData.class.getSimpleName();
    private static final String SEARCHABLE_ITEMS_KEY = "searchable items key";
    private static final String APP_DATA_JSON = "AppDataJson";

    public static final String IS_APP_RUNNING = "is_app_running";

    private static Map<String,Object> extensionMap;
    private static AppData _instance;

    public static HashSet<String> screensWithoutStatusBar;

    /**
     * Static rather than per object, so it applies to recovery and persistence alike; when false,
     * getInstance never reads the stored JSON and persistAppData never writes.
     */
    private static boolean serializationEnabled = true;

    public enum ZappStore
    {
        google_play,
        amazon,
        samsung_store
    }

    /**
     * Maps the build's store flavor to the ZappStore value, so android maps to google_play and
     * samsung to samsung_store.
     */
    public enum ApplicationStore
    {
        android(ZappStore.google_play),
        amazon(ZappStore.amazon),
        samsung(ZappStore.samsung_store);

        public ZappStore zappStore;

        ApplicationStore(ZappStore zappStore){
            this.zappStore = zappStore;
        }

        public ZappStore getZappStore() {
            return zappStore;
        }
    }

    /**
     * Interface for holding application localization.
     */
    public interface ILocalizationProvider {
        /**
         * Retrieve a String by key or the default value if the key is not present.
         *
         * @param key key of the required String resource
         * @param defaultValue value to return if the key is not found
         * @return the resource associated with the key or default value if not present
         */
        String get(String key, String defaultValue);
    }

    /**
     * Marked transient, so a serializer that honors the modifier leaves it out of the stored JSON;
     * after recovery it is null until set again or until getAppLocalization falls back to the
     * theme plugin.
     */
    private transient ILocalizationProvider appLocalization;
    /** Current locale representing the language selected by the user */
    private transient Locale locale = null;
    /** Localizations supported by the application */
    private List<String> availableLocalizations = new ArrayList<>();
    /** Map of properties */
    private Properties properties;

    /** Currently using playback view */
    private boolean isPlayerRunning = false;
    /** Whether a takeover event is in process */
    private boolean isTakeovereventInProcess = false;
    /** Is sync button enabled */
    private boolean isSyncButtonActive = true;
    /**
     * Static, so it is shared across instance swaps during recovery; it starts true and is
     * combined with APDynamicConfiguration's own flag in isDirty.
     */
    private static boolean isDirty = true;

    private ApplicationStore applicationStore = BuildConfig.STORE;

    private APDynamicConfiguration dynamicConfiguration;

    private boolean accountLoadedSuccessfuly;

    /**
     * Transient and false on a freshly deserialized copy; recoverAppDataIfNeeded sets it on
     * whichever object ends up in _instance, so recovery runs once per process unless it throws.
     */
    private transient boolean recovered = false;

    private AppData()
    {
        // Resets the shared dynamic configuration whenever a new AppData is constructed, so a
        // fresh object never starts with leftover remote configuration state.
        dynamicConfiguration = APDynamicConfiguration.getInstance();
        dynamicConfiguration.reset();
    }

    /**
     * Restores the three runtime flags to their field defaults without calling setDirty, so on its
     * own it does not make persistAppData write anything.
     */
    public static void clearAccountData() {
        AppData appData = AppData.getInstance();

        appData.isPlayerRunning = false;
        appData.isTakeovereventInProcess = false;
        appData.isSyncButtonActive = true;
    }

    /**
     * Retrieves the application localization.
     *
     * @return if loaded the favorite localization of the user else the default localization
     */
    public synchronized static ILocalizationProvider getAppLocalization() {
        ILocalizationProvider localization = getInstance().appLocalization;

        // When nothing has been set, or the field was not restored from JSON, it loads the theme
        // plugin's strings, caches them through setAppLocalization, and returns null if no
        // "default_theme" plugin exists.
        if (localization == null) {
            localization = importDefaultLocalization();
        }

        return localization;
    }

    public static String[] getArrayProperty(String key) {
        return getArrayProperty(key, ";");
    }

    public static boolean getBooleanProperty(String key)
    {
        String value = getProperty(key);
        // Trims before parsing, so "true " counts as true; a missing or empty value gives false
        // rather than throwing.
        return !StringUtil.isEmpty(value) && Boolean.parseBoolean(value.trim());
    }

    public synchronized static AppData getInstance() {
        if (_instance == null)
            _instance = new AppData();

        // Runs on every call, but after one pass it returns at once because of the recovered flag;
        // it may swap _instance, which is why _instance is returned only after this line.
        _instance.recoverAppDataIfNeeded(AppContext.get());

        return _instance;
    }

    public static Locale getLocale()
    {
        Locale currentLocale = getInstance().locale;
        if (currentLocale != null) {
            return currentLocale;
        }
        APLogger.error(TAG, "Locale was not initialized");
        return CustomApplication.getApplicationLocale();
    }

    public static String getProperty(String key) {
        // Dereferences properties directly, so it expects loadProperties or recovery to have
        // filled them first.
        return getInstance().properties.getProperty(key);
    }

    private static ILocalizationProvider importDefaultLocalization()
    {
        Plugin themePlugin = PluginManager.getInstance().getPlugin("default_theme");

        if(themePlugin != null)
        {
            LocalizationHelper localizationHelper = LocalizationHelper.fromPlugin(themePlugin);

            AppData.setAppLocalization(localizationHelper);
            APLogger.debug(TAG, "Imported default localization, application is probably offline");

            return localizationHelper;
        } else {
            APLogger.error(TAG, "Failed to load default localization, theme plugin is not present");
        }

        return null;
    }

    public static void loadProperties(Context context)
    {
        try {
            Properties loadedProperties = new Properties();
            // Reads the bundled asset each time; a missing file ends in the IOException branch and
            // leaves the current properties untouched.
            loadedProperties.load(context.getAssets().open("calletro.properties"));

            AppData appData = AppData.getInstance();
            // On a first load the asset set is taken as a whole; on later loads asset keys
            // overwrite stored ones one by one, so keys only present in the stored set, such as
            // remote_configuration or the loading-sequence flags, survive.
            if(appData.properties == null)
            {
                // first time loaded
                appData.properties = loadedProperties;
            }
            else
            {
                // merge properties
                //clearing the old dynamic configurations.
                if (appData.versionChanged(loadedProperties)) {
                    // When zappVersionId differs, e.g. stored "5" against "6" in the asset, these
                    // two remote configuration keys are dropped before the merge, so configuration
                    // fetched for the old version is not reused.
                    appData.properties.remove("remote_configuration");
                    appData.properties.remove("remote_plugin_configurations");
                }

                for (Enumeration propertyNames = loadedProperties.propertyNames(); propertyNames.hasMoreElements(); )
                {
                    String key = (String) propertyNames.nextElement();
                    setProperty(key,loadedProperties.getProperty(key));
                }

            }
            //Override s3 paths if they have been set once a new version of properties is loaded
            String s3Path = appData.properties.getProperty("s3_hostname");
            // A non-empty s3_hostname, whether from the asset or kept from the stored set, is
            // pushed to APAppMetaData after every load.
            if (!TextUtils.isEmpty(s3Path)) {
                APLogger.debug(TAG, "s3_hostname key is defined as " + s3Path);
                APAppMetaData.setHost(s3Path);
            }

            // Only filled when the list is empty, so a list set through setAvailableLocalizations
            // or restored from JSON is not replaced; "en,he" would give ["en", "he"].
            if(appData.availableLocalizations.isEmpty())
            {
                // load localization from properties file, first access point if application starts offline
                String[] auxLocals = getArrayProperty("languages", ",");
                if(auxLocals != null && auxLocals.length > 0) {
                    appData.availableLocalizations.addAll(Arrays.asList(auxLocals));
                }
            }

            setDirty(true);

        } catch (IOException e) {
            APLogger.error(TAG, "Missing properties file");
        }
    }

    public static void persistAppData(final Context context) {

        // Checks both this class's flag and APDynamicConfiguration's, so a change in either one
        // triggers a write.
        if(serializationEnabled && isDirty())
        {
            AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

                @Override
                public Void doInBackground(Void... params) {
                    try {
                        String json = SerializationUtils.toJson(AppData.getInstance());
                        PreferenceUtil.getInstance().setStringPref(APP_DATA_JSON, json);
                    } catch (Throwable t) {
                        APLogger.error(TAG, "Failed to persist AppData");
                        t.printStackTrace();
                    } finally {
                        // Clears the flag even when serialization or the write failed, so a failed
                        // save is not retried until another setter marks the data dirty again.
                        setDirty(false);
                    }

                    return null;
                }

            };
            async.execute();
        }

    }

    public static synchronized void setAppLocalization(ILocalizationProvider appTranslation) {
        getInstance().appLocalization = appTranslation;
    }

    public static void setApplicationStore(ApplicationStore applicationStore)
    {
        AppData instace = AppData.getInstance();
        instace.applicationStore = applicationStore;
        setDirty(true);
    }

    public static void setAvailableLocalizations(List<String> availableLocals) {
        getInstance().availableLocalizations = availableLocals;
        setDirty(true);
    }

    public static void setBooleanProperty(String key,boolean value)
    {
        String stringValue = String.valueOf(value);
        getInstance().properties.setProperty(key,stringValue);
        setDirty(true);
    }

    private static void setDirty(boolean dirty) {
        isDirty = dirty;
        // Keeps the dynamic configuration's flag in step, so one successful persist or recovery
        // clears both.
        APDynamicConfiguration.setDirty(dirty);
    }

    public static void setLocale(Locale currentLocale)
    {
        setLocale(currentLocale, false);
    }

    public static void setProperty(String key, String value)
    {
        AppData data = AppData.getInstance();
        data.properties.setProperty(key, value);
        setDirty(true);
    }

    /**
     * Compares current properties with newly loaded properties to determine if we should clear dynamic
     * configurations stored in SharedPreferences
     * @param newProperties properties loaded from assets
     * @return whether stored remote configurations need to be cleaned
     */
    private boolean versionChanged(Properties newProperties) {
        // Only zappVersionId is compared; an empty stored value counts as unchanged, so the very
        // first merge never clears remote keys.
        String[] configurationTypes = { "zappVersionId" };

        for (String key : configurationTypes) {
            String currentVersion = properties.getProperty(key);

            if (!TextUtils.isEmpty(currentVersion)) {
                if (!currentVersion.equals(newProperties.getProperty(key))) {
                    return true;
                }
            }
        }

        return false;
    }

    public void recoverAppDataIfNeeded(Context context) {
        if (serializationEnabled && !recovered) {

            try {
                // Only matters when called directly with a context; getInstance passes
                // AppContext.get() itself, so this seeds the preference store's context when it is
                // absent.
                if (AppContext.get() == null) {
                    AppContext.set(context);
                }

                String json = PreferenceUtil.getInstance().getStringPref(APP_DATA_JSON, "");

                if (!TextUtils.isEmpty(json)) {
                    AppData data = SerializationUtils.fromJson(json, AppData.class);
                    if (data != null) {
                        // Replaces the singleton with the deserialized object, so fields from the
                        // JSON win over the constructor defaults; with no stored JSON the fresh
                        // object stays.
                        _instance = data;
                    } else {
                        APLogger.error(TAG, "AppData serialization is null");
                    }
                }

                // Reached only without an exception; after a failure recovered stays false and the
                // next getInstance tries again.
                _instance.recovered = true;

            } catch (Throwable e) {
                APLogger.error(TAG, "Failed to recover AppData");
                e.printStackTrace();
            } finally {
                // Right after recovery the memory matches what is stored, so clearing the flag
                // keeps persistAppData from rewriting the same JSON.
                setDirty(false);
            }

        }
    }

    /**
     * Fetch a String array from the application properties.
     *
     * @param key the key of the property
     * @param delimiter the delimiter for splitting the String
     * @return a String array, empty if not present
     */
    public static String[] getArrayProperty(String key, String delimiter) {
        String value = getProperty(key);

        if (StringUtil.isEmpty(value)) {
            return new String[0];
        } else {
            // split takes a regular expression, so a delimiter with regex meaning would need
            // escaping; ";" and "," match literally.
            return value.split(delimiter);
        }
    }

    /**
     * Fetch a property value for a key
     *
     * @param key        the key of the property
     * @param defaultVal default value if no entry for the key is found
     */
    public static String getProperty(String key, String defaultVal) {

        String rc = getProperty(key);
        // An empty string is treated like a missing key, so "" also yields defaultVal.
        if (StringUtil.isEmpty(rc)) {
            rc = defaultVal;
        }
        return rc;
    }

    public static void setLocale(Locale currentLocale, boolean isPersisted)
    {
        AppData data = AppData.getInstance();
        data.locale = currentLocale;

        // The locale is kept separately under "appLocale", apart from the AppData JSON, and
        // getPersistedLocale reads that raw JSON string back.
        if(isPersisted) {
            String json = SerializationUtils.toJson(currentLocale);
            PreferenceUtil.getInstance().setStringPref("appLocale", json);
            APLogger.info(TAG,"Persisted locale: " + json);
        }
    }

    public static Object getAPExtension(String extensionName){
        return null;
    }

    public static ApplicationStore getApplicationStore()
    {
        ApplicationStore applicationStore = AppData.getInstance().applicationStore;
        return applicationStore;
    }

    /**
     * @return Localizations supported by the application
     */
    public static List<String> getAvailableLocalizations() {
        return getInstance().availableLocalizations;
    }

    public static String getCrossDomainAccountId()
    {
        String accountId = getProperty("crossDomainAccountsId");
        return accountId;
    }

    public static String getGCMRegistrationId() {
        return PreferenceUtil.getInstance().getStringPref("gcmRegistrationId",null);
    }

    public static int getIntegerProperty(String key, int defaultValue)
    {
        int value = defaultValue;
        try {
            // A missing key passes null to Integer.valueOf, which throws, so both absent and
            // non-numeric values such as "abc" fall back to defaultValue; "12" gives 12.
            value = Integer.valueOf(getProperty(key));
        } catch (Exception e) {
            //We ignore it in this case as the default value is returned
        }

        return value;
    }

    private static String getLoadingSequenceCachedKey()
    {
        // Appends the app version code, e.g. "loadingSequenceCached42" for version 42, so the
        // cached flag starts false again after each update.
        return "loadingSequenceCached" + OSUtil.getAppVersionCode(AppContext.get());
    }

    public static String getPersistedLocale()
    {
        return PreferenceUtil.getInstance().getStringPref("appLocale",null);
    }

    public static Properties getProperties() {
        return AppData.getInstance().properties;
    }

    public static String getRemoteConfigurationJson() {
        String remoteConfigurationJson = getProperty("remote_configuration");

        return remoteConfigurationJson;
    }

    public static boolean isAccountLoadedSuccessfully() {
        return AppData.getInstance().accountLoadedSuccessfuly;
    }

    private static boolean isDirty() {
        // Either flag is enough, so changes made only in APDynamicConfiguration still cause
        // AppData to be persisted.
        return isDirty || APDynamicConfiguration.isDirty();
    }

    /**
     * @return true if the sequence was previously cached
     */
    public static boolean isLoadingSequenceCached()
    {
        // Reads the version-specific key stored as a property, so it is merged and persisted
        // together with the other properties.
        return getBooleanProperty(getLoadingSequenceCachedKey());
    }

    public static boolean isRTL() {
        return getBooleanProperty("isRtl");
    }

    public static boolean isSyncButtonActive() {
        return AppData.getInstance().isSyncButtonActive;
    }

    public static boolean isTakeovereventInProcess() {
        return AppData.getInstance().isTakeovereventInProcess;
    }

    public static boolean isUIBuilder() {
        return getBooleanProperty("isUIBuilder");
    }

    public static boolean isUiBuilderNavBarApiUsed() {
        return getBooleanProperty("ui_builder_navigation_bar_api");
    }

    public static boolean isUiBuilderRootApiEnabled() {
        return getBooleanProperty("ui_builder_root_api");
    }

    public static boolean isZappPipesEnabled() {
        return getBooleanProperty("zappPipesEnabled");
    }

    public static void setAccountLoadedSuccessfully()
    {
        AppData.getInstance().accountLoadedSuccessfuly = true;
    }

    public static void setGCMRegistrationId(String registrationId) {
        PreferenceUtil.getInstance().setStringPref("gcmRegistrationId", registrationId);
    }

    public static void setIsSyncButtonActive(boolean isSyncButton) {
        // Like the other runtime flags, this changes only the in-memory object and does not mark
        // the data dirty.
        AppData.getInstance().isSyncButtonActive = isSyncButton;
    }

    public static void setLoadingSequenceCached(boolean loadingSequenceCached)
    {
        setBooleanProperty(getLoadingSequenceCachedKey(), loadingSequenceCached);
    }

    public static void setRemoteConfigurationJson(String remoteConfigurationJson)
    {
        setProperty("remote_configuration", remoteConfigurationJson);
    }

    public static void setTakeovereventInProcess(boolean isTakeover) {
        AppData.getInstance().isTakeovereventInProcess = isTakeover;
    }

    public void setExtensionMap(Map extensionMap) {
        this.extensionMap = extensionMap;
    }

}
