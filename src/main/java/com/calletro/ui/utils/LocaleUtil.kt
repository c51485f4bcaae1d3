/*
 * Keeps the app locale in AppData, the Android resource configuration and stored language keys in
 * step. setAppLanguage resolves a code or tag to a Locale, persists it and stores the raw input
 * under "languageLocale". initialize later compares that value with the current AppData locale and
 * only logs a warning on a mismatch.
 */
package com.calletro.ui.utils

import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.calletro.app.CustomApplication
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import java.util.Locale

object LocaleUtil {

    private const val TAG = "LocaleUtil"

    @JvmStatic
    fun initialize() {
        var locale = AppData.getLocale()
        if (locale == null) {
            CustomApplication.initLocale()
            locale = AppData.getLocale()
        }
        val language = LocalStorage.get("languageLocale")
        if (!language.isNullOrEmpty()) {
            val localeStr = locale.toString()
            val localeTagWithDashes = localeStr.replace("_", "-")
            // Accepts either the bare language or the dashed tag, so locale en_US matches "en" or
            // "en-US".
            if (language != locale.language && language != localeTagWithDashes) {
                APLogger.warn(TAG, "App locale $localeTagWithDashes and UI language $language do not match")
            }
        }
    }

    /**
     * @param language can either be a ISO 639-1 conformant 2 character language code or a BCP 47
     * language tag with two underscore-separated parts that loosely conforms to ISO 639-1, ISO
     * 3166-1 or UN M.49 region format. For example, "en_US" or "en-US".
     */
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun setAppLanguage(language: String) {
        APLogger.info(TAG, "Setting app language to $language")
        val locale = resolveLocale(language)
        // Locale.forLanguageTag returns an empty locale for an ill-formed tag, and that is
        // rejected here before any state changes.
        if (locale.toString().isEmpty()) {
            APLogger.error(TAG, "Could not resolve locale $language")
            throw IllegalArgumentException("Language $language is not supported")
        }
        APLogger.debug(TAG, "Language string $language resolved to locale $locale")

        // AppData is set and persisted first, and then the running resources are switched to the
        // same locale.
        AppData.setLocale(locale, true)
        AppData.persistAppData(AppContext.get())
        val config = AppContext
            .get()
            .resources
            .configuration

        config.locale = locale
        AppContext.get()
            .resources.updateConfiguration(config, null)

        // The raw input is stored, not the resolved tag. The session keys get the resolved
        // language and country, and the country is empty when a two-letter code had no device
        // match.
        LocalStorage.set("languageLocale", language)
        SessionStorage.set("languageLocale", language)
        SessionStorage.set("languageCode", locale.language)
        SessionStorage.set("countryCode", locale.country)
    }

    private fun resolveLocale(language: String): Locale {
        // Two characters mean a bare language code, so "de" may resolve to a device locale such as
        // de_AT. Longer input such as "en_US" becomes the tag "en-US", with language en and
        // country US.
        return if (language.length == 2) {
            findPreferredLocale(language)
        } else {
            asLocale(language)
        }
    }

    /**
     * Helper to find the preferred language for the device
     */
    private fun findPreferredLocale(shortLanguage: String): Locale {
        return getDeviceLocales().firstOrNull { deviceLocale ->
            deviceLocale.language.equals(shortLanguage, ignoreCase = true)
        } ?: asLocale(shortLanguage)
    }

    private fun asLocale(tag: String): Locale =
        Locale.forLanguageTag(tag.replace("_", "-"))

    /**
     * Helper to get user preferred languages for the device
     */
    private fun getDeviceLocales(): List<Locale> {
        // LocaleList needs API 24 and keeps the user's preference order. Older devices, or an
        // empty list, fall back to the single configured locale.
        if (Build.VERSION.SDK_INT >= 24) {
            val deviceLocales: LocaleList = Resources.getSystem().configuration.locales
            if (!deviceLocales.isEmpty) {
                return (0 until deviceLocales.size()).map { i ->
                    deviceLocales[i]
                }
            }
        }

        return listOf(Resources.getSystem().configuration.locale)
    }
}
