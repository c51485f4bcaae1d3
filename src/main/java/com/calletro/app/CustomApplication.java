/*
 * Chooses and records the app's display language. initLocale takes the device locale and the
 * localization list from AppData and tries selectLocalization. If that finds no match, it falls
 * back to the "locale" property, or else to the device locale itself. Every path ends in
 * setLocalization, which stores the Locale in AppData and the chosen string in the static
 * uiLanguage that getUILanguage returns. Only the property fallback also rewrites the Resources
 * configuration, through setApplicationLocale.
 */
package com.calletro.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.calletro.util.APLogger;
import com.calletro.util.AppContext;
import com.calletro.util.AppData;
import com.calletro.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets you manage localization settings in the app.
 */
public class CustomApplication {

    // used to show UI
    public static String uiLanguage = null;

    /**
     * Picks the supported localization that best matches the given locale and applies it.
     * An exact language-country match is preferred, then an exact language match, then the first
     * supported localization starting with the locale's language.
     *
     * @param local:                 The locale to match
     * @param appSupportedLocales: A list of the languages supported by the app
     * @return <code>true</code> if a supported localization was applied, <code>false</code> if none starts with the locale's language
     */
    public static boolean selectLocalization(Locale local, List<String> appSupportedLocales) {
        // Both sides are lowercased with Locale.ENGLISH so the comparisons don't depend on the
        // default locale's case rules, such as the Turkish dotless i.
        String systemLanguage = local.getLanguage().toLowerCase(Locale.ENGLISH);
        String systemCountry = local.getCountry().toLowerCase(Locale.ENGLISH);

        List<String> supportedTranslations = new ArrayList<>();
        // Candidates match by prefix, so for language "en" both "en" and "en_US" qualify; the
        // input order is kept and decides the last fallback.
        for (String translation : appSupportedLocales) {
            if (translation.toLowerCase(Locale.ENGLISH).startsWith(systemLanguage)) {
                supportedTranslations.add(translation);
            }
        }

        if (supportedTranslations.isEmpty()) {
            return false;
        }

        // Supported entries may use _ or -, and both are normalized to - below. Example: locale
        // en_US with list [fr, en, en_US] gives candidates [en, en_US] and target "en-us", so
        // "en_US" wins in this first pass.
        String recommendedTranslation = systemCountry.isEmpty() ? systemLanguage : systemLanguage + "-" + systemCountry;
        for (String translation : supportedTranslations) {
            if (translation.toLowerCase(Locale.ENGLISH).replace("_", "-").equals(recommendedTranslation)) {
                setLocalization(local, translation);
                return true;
            }
        }

        // Reached when no candidate carries the locale's country; for example, en_GB with [en_US,
        // en] picks "en".
        for (String translation : supportedTranslations) {
            if (translation.toLowerCase(Locale.ENGLISH).equals(systemLanguage)) {
                setLocalization(local, translation);
                return true;
            }
        }

        // Neither exact form exists, so the first prefix match is applied; for example, pt_BR with
        // only [pt-PT] applies pt-PT.
        setLocalization(local, supportedTranslations.get(0));
        return true;
    }

    /**
     * @return The application locale
     */
    public static Locale getApplicationLocale() {
        Locale locale = getConfiguration().locale;
        if (locale == null) {
            return getDefaultDeviceLocale();
        } else {
            return locale;
        }

    }

    /**
     * @return language code of the application locale, with "iw" reported as "he"
     */
    public static String getApplicationLocaleString() {
        String locale = getApplicationLocale().getLanguage();
        // Java's Locale reports Hebrew under the legacy code iw, and callers receive he instead.
        if ("iw".equals(locale)) {
            locale = "he";
        }
        return locale;
    }

    /**
     * @return language user was presented with app UI.
     */
    public static String getUILanguage() {
        // The fallback is logged and returned but not stored, so later calls repeat it until
        // setUILanguage runs.
        if (TextUtils.isEmpty(uiLanguage)) {
            APLogger.error(CustomApplication.class.getSimpleName(),
                    "UI language was not set");
            return getApplicationLocaleString();
        } else {
            return uiLanguage;
        }
    }

    /**
     * Used to initialize the locale using default device locale.
     */
    public static void initLocale() {
        Locale defaultDeviceLocale = getDefaultDeviceLocale();
        List<String> localeList = AppData.getAvailableLocalizations();

        // An empty list skips matching, and a list with no language match also falls through to
        // the property fallback below.
        if (!localeList.isEmpty()) {
            boolean isLocaleSupported = selectLocalization(defaultDeviceLocale, localeList);
            if (isLocaleSupported) {
                return;
            }
        } else {
            APLogger.warn(CustomApplication.class.getSimpleName(),
                    "Failed to obtain localizations list");
        }

        String defaultLocale = AppData.getProperty("locale");

        if (!StringUtil.isEmpty(defaultLocale)) {
            // The property value becomes the language of a new Locale. Unlike the other paths,
            // this one is also pushed into the Resources configuration.
            Locale locale = new Locale(defaultLocale);
            setApplicationLocale(locale);
            setLocalization(locale, defaultLocale);

            APLogger.info(CustomApplication.class.getSimpleName(),
                    "Application locale was set to " + locale);
        } else {
            APLogger.warn(CustomApplication.class.getSimpleName(),
                    "Failed to set default locale, falling back to system");
            // As a last resort, the device locale string, for example en_US, becomes the UI
            // language even if it is absent from the supported list.
            setLocalization(defaultDeviceLocale, defaultDeviceLocale.toString());
        }
    }

    /**
     * Sets the application locale
     *
     * @param locale To be applied to the app
     */
    public static void setApplicationLocale(Locale locale) {
        Configuration configuration = getConfiguration();
        // Mutates the Configuration returned by getConfiguration and passes it back through
        // updateConfiguration, with null display metrics.
        configuration.locale = locale;
        AppContext.get().getResources().updateConfiguration(configuration, null);
    }

    /**
     * Leaves Resources untouched: it only records the Locale in AppData and the string as
     * uiLanguage.
     */
    public static void setLocalization(Locale locale, String customLocale) {
        AppData.setLocale(locale);
        setUILanguage(customLocale);
    }

    public static void setUILanguage(String language) {
        uiLanguage = language;
        List<String> availableLocalizations = AppData.getAvailableLocalizations();
        // Membership is an exact, case-sensitive string match. The value stays set either way, and
        // a mismatch is only logged.
        if (!availableLocalizations.contains(uiLanguage)) {
            APLogger.error(CustomApplication.class.getSimpleName(),
                    "UI language " + language + " is not in supported list " + availableLocalizations);
        } else {
            APLogger.info(CustomApplication.class.getSimpleName(),
                    "UI language was set to " + uiLanguage);
        }
    }

    /**
     * @return Configuration Object of an applicationContext
     */
    public static Configuration getConfiguration() {
        return AppContext.get().getResources().getConfiguration();
    }

    /**
     * @return Returns the device's locale.
     */
    public static Locale getDefaultDeviceLocale() {
        // Resources.getSystem reflects the device setting, independent of any locale applied to
        // the app's own resources.
        return Resources.getSystem().getConfiguration().locale;
    }
}
