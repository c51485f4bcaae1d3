/*
 * Turns language strings into Locales and applies them across the app. initialize restores the
 * locale saved as JSON, falling back to CustomApplication.initLocale when it is missing or fails
 * to parse, then compares it with the stored UI language. setAppLanguage rejects languages outside
 * AppData's available list, then writes the locale to AppData, the resources configuration,
 * LocalStorage, CustomApplication and SessionStorage.
 */
package com.calletro.util

import android.content.res.Resources
import android.os.Build

import com.calletro.app.CustomApplication
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.serialization.SerializationUtils

import java.util.Locale

object LocaleUtil {
    private const val TAG = "LocaleUtil"

    /**
     * Underscores become hyphens so "pt_BR" parses as the tag "pt-BR".
     */
    private fun asLocale(language: String): Locale {
        // for language tag with country code
        return Locale.forLanguageTag(language.replace("_", "-"))
    }

    /**
     * A device locale with the same language wins, so "en" on an en-GB device keeps the GB region;
     * otherwise the bare language is used.
     */
    private fun findPreferredLocale(language: String) : Locale {
        val localeMatch = getDeviceLocales().find { locale ->
            locale.language.equals(language, true)
        }
        return localeMatch ?: asLocale(language)
    }

    @Suppress("DEPRECATION")
    private fun getDeviceLocales(): List<Locale> {
        // Older API levels, or an empty locale list, give only the single configured locale.
        return if (Build.VERSION.SDK_INT >= 24) {
            val locales = Resources.getSystem().configuration.locales
            if (!locales.isEmpty) {
                (0 until locales.size()).map { locales.get(it) }
            } else listOf(Resources.getSystem().configuration.locale)
        } else {
            listOf(Resources.getSystem().configuration.locale)
        }
    }

    //this functions serves as iniialization of the locale according to the persisted locale
    @JvmStatic
    fun initialize() {
        val localeString = AppData.getPersistedLocale()
        if (localeString.isNullOrEmpty()) {
            CustomApplication.initLocale()
        } else {
            try {
                val persistedLocale = SerializationUtils.fromJson(localeString, Locale::class.java)
                CustomApplication.setApplicationLocale(persistedLocale)
                AppData.setLocale(persistedLocale)
            } catch (ex: Exception) {
                APLogger.error(TAG, "Failed to deserialize locale: $localeString, performing re-initialization", ex)
                CustomApplication.initLocale()
            }
        }
        validatePersistedLocale()
    }

    /**
     * Two-character input is taken as a bare language code; longer input is parsed as a full tag.
     */
    private fun resolveLocale(language: String) =
        if (2 == language.length)
            findPreferredLocale(language)
        else
            asLocale(language)

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun setAppLanguage(language: String) {
        APLogger.info(TAG, "Setting app language to $language")

        val locale = resolveLocale(language)

        if (locale.toString().isEmpty()) {
            APLogger.error(TAG, "Could not resolve locale $language")

            throw IllegalArgumentException("Language $language is not supported")
        }

        APLogger.debug(TAG, "Language string $language resolved to locale $locale")

        val availableLocalizations = AppData.getAvailableLocalizations()

        // Membership is checked on the raw input, not the resolved locale, so the string must
        // appear in the list exactly as passed.
        if (!availableLocalizations.contains(language))
            throw IllegalArgumentException("UI language $language is not in supported list $availableLocalizations")

        AppData.setLocale(locale, true)

        val config = AppContext.get().resources.configuration
        config.locale = locale
        AppContext.get().resources.updateConfiguration(config, null)

        LocalStorage.set("languageLocale", language)

        CustomApplication.setUILanguage(language)
        SessionStorage.set("languageLocale", language)
        SessionStorage.set("languageCode", locale.language)
        SessionStorage.set("countryCode", locale.country)
        SessionStorage.set("uiLanguage", language)
    }

    /**
     * The stored language counts as matching if it equals the active language code or the
     * hyphenated locale; a mismatch is only logged, and the stored value still becomes the UI
     * language.
     */
    private fun validatePersistedLocale() {
        val localeLanguage = LocalStorage.get("languageLocale")

        if (localeLanguage.isNullOrEmpty()) return

        val activeLocale = AppData.getLocale()
        val activeLocaleLanguage = activeLocale.toString().replace("_", "-")

        if (localeLanguage != activeLocale.language && localeLanguage != activeLocaleLanguage)
            APLogger.warn(TAG, "App locale $activeLocaleLanguage and UI language $localeLanguage do not match")

        CustomApplication.setUILanguage(localeLanguage)
    }
}
