/*
 * Reads this plugin's JSON configuration when the plugin manager supplies its model, and then
 * initializes the Kaltura player SDK for the configured player type. setPluginModel first copies
 * partner ID, server URLs, storage key and flags into fields through the private getInt,
 * getBoolean and getString map extensions. Each of these logs an error and falls back to a default
 * or null when a value is missing or has the wrong type. Only after that does it dispatch to
 * initialize, which reads partnerId and the server URLs. Other code reaches the configured object
 * through the companion's instance lookup.
 */
package com.calletro.kalturaplugin

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.google.gson.JsonElement
import com.kaltura.playkit.PlayKitManager
import com.kaltura.playkit.plugins.ima.IMAPlugin
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaOvpPlayer
import com.kaltura.tvplayer.KalturaPlayer

import com.kaltura.playkit.player.PKHttpClientManager

/**
 * Plugin holding the Kaltura Player configuration. The initiated plugin
 * instance can be retrieved with [instance].
 * [KalturaPlayer]
 */
class KalturaPlayerPlugin : GenericPluginI {

    companion object {
        const val TAG = "KalturaPlayerPlugin"
        private const val PLUGIN_ID = TAG
        private const val PARTNER_ID = 2717431

        private const val OVP_SERVER_URL = "https://cdnapisec.kaltura.com"
        private const val OTT_SERVER_URL = "https://rest-us.ott.kaltura.com/v4_5/api_v3/"

        /**
         * Use OTT formats, KalturaPlayer configuration field `use_ott_formats`.
         */
        private const val KEY_USE_OTT_FORMATS = "use_ott_formats"

        /**
         * KalturaPlayer configuration field `ks_storage_key`.
         */
        private const val KEY_KS_STORAGE_KEY = "ks_storage_key"

        /**
         * KalturaPlayer configuration field `player_type`.
         */
        private const val KEY_PLAYER_TYPE = "player_type"

        /**
         * KalturaPlayer configuration field `is_autofit_enabled`.
         */
        private const val KEY_IS_AUTOFIT_ENABLED = "is_autofit_enabled"

        /**
         * KalturaPlayer configuration field `server_url_ovp`.
         */
        private const val KEY_OVP_SERVER_URL = "server_url_ovp"

        /**
         * KalturaPlayer configuration field `server_url_ott`.
         */
        private const val KEY_OTT_SERVER_URL = "server_url_ott"

        /**
         * KalturaPlayer configuration field `partner_id`.
         */
        private const val KEY_PARTNER_ID = "partner_id"

        /**
         * Looked up again on every access and not cached. It is null when no initiated plugin is
         * registered under PLUGIN_ID, or when that plugin's instance is not a KalturaPlayerPlugin.
         */
        val instance: KalturaPlayerPlugin?
            get() = PluginManager.getInstance()
                    .getInitiatedPlugin(PLUGIN_ID)?.let {
                        it.instance as? KalturaPlayerPlugin
                    }
    }

    /**
     * Only initialize changes this. A missing or unrecognized player_type leaves it at ovp, even
     * though no SDK initialization ran.
     */
    var type: KalturaPlayer.Type = KalturaPlayer.Type.ovp
    var useOTTFormats = false
    var ksStorageKey: String? = null
    var partnerId: Int = PARTNER_ID
    var isAutoFitEnabled = true

    private var configuration: Map<String, JsonElement>? = null
    private var serverOVP: String = OVP_SERVER_URL
    private var serverOTT: String = OTT_SERVER_URL

    /**
     * A null configuration leaves every field at its default and skips initialization. Fields are
     * read before the player type dispatch because initialize uses partnerId, serverOVP and
     * serverOTT.
     */
    override fun setPluginModel(plugin: Plugin) {
        configuration = plugin.getConfiguration()
        if (configuration == null) {
            APLogger.error(TAG, "Plugin configuration is not set")
            return
        }
        // A missing or non-numeric partner_id falls back to PARTNER_ID. The two boolean flags
        // below fall back to their current values, which are false and true on the first call.
        partnerId = configuration!!.getInt(KEY_PARTNER_ID, PARTNER_ID)
        serverOVP = configuration!!.getString(KEY_OVP_SERVER_URL) ?: OVP_SERVER_URL
        serverOTT = configuration!!.getString(KEY_OTT_SERVER_URL) ?: OTT_SERVER_URL
        // There is no fallback here, so an absent or non-string ks_storage_key replaces any
        // earlier value with null.
        ksStorageKey = configuration!!.getString(KEY_KS_STORAGE_KEY)
        useOTTFormats = configuration!!.getBoolean(KEY_USE_OTT_FORMATS, useOTTFormats)
        isAutoFitEnabled = configuration!!.getBoolean(KEY_IS_AUTOFIT_ENABLED, isAutoFitEnabled)
        // The match is exact and case-sensitive, so "OTT" is logged as unexpected and nothing is
        // initialized.
        configuration!!.getString(KEY_PLAYER_TYPE)?.let {
            when (it) {
                "ovp" -> initialize(KalturaPlayer.Type.ovp)
                "ott" -> initialize(KalturaPlayer.Type.ott)
                "basic" -> initialize(KalturaPlayer.Type.basic)
                else -> APLogger.error(TAG, "Unexpected $KEY_PLAYER_TYPE configuration field value $it")
            }
        } ?: APLogger.error(TAG, "$KEY_PLAYER_TYPE configuration field is missing")
    }

    private fun initialize(type: KalturaPlayer.Type) {
        this.type = type
        val context = AppContext.get()

        // The basic type needs no SDK initialize call, so only ovp and ott reach a server URL.
        when (type) {
            KalturaPlayer.Type.ovp -> KalturaOvpPlayer.initialize(context, partnerId, serverOVP)
            KalturaPlayer.Type.ott -> {
                KalturaOttPlayer.initialize(context, partnerId, serverOTT)
                // Only the ott path warms up connections.
                doConnectionsWarmup()
            }
            KalturaPlayer.Type.basic -> Unit
            else -> Unit
        }

        // The IMA plugin factory is registered for every matched type, basic included.
        PlayKitManager.registerPlugins(AppContext.get(), IMAPlugin.factory)

        APLogger.info(TAG, "Player initialized as $type for partner ID $partnerId")
    }

    private fun doConnectionsWarmup() {
        // The OkHttp provider is selected before warmUp, so the listed hosts are pre-connected
        // through it.
        PKHttpClientManager.setHttpProvider("okhttp")
        PKHttpClientManager.warmUp(
            "https://rest-as.ott.kaltura.com/crossdomain.xml",
            "https://api-preprod.ott.kaltura.com/crossdomain.xml",
            "https://cdnapisec.kaltura.com/favicon.ico",
            "https://cfvod.kaltura.com/favicon.ico",
        )
    }

    /**
     * Numbers go through asInt, and a string such as "12" gives 12. A non-numeric string such as
     * "abc" throws NumberFormatException from toInt instead of returning the default.
     */
    private fun Map<String, JsonElement>.getInt(key: String, default: Int): Int {
        val value = this[key]
        return when {
            value == null -> {
                default.also { APLogger.error(TAG, "Configuration field $key is missing") }
            }
            !value.isJsonPrimitive -> {
                default.also { APLogger.error(TAG, "Configuration field $key value must be a number") }
            }
            value.asJsonPrimitive.isNumber -> value.asJsonPrimitive.asInt
            value.asJsonPrimitive.isString -> value.asJsonPrimitive.asString.toInt()
            else -> default.also { APLogger.error(TAG, "Configuration field $key value must be a number") }
        }
    }

    /**
     * A number counts as true when it is nonzero: 0 gives false, and 2.5 gives true. A string goes
     * through Gson's asBoolean, so only "true" in any letter case gives true; "yes" gives false
     * without logging.
     */
    private fun Map<String, JsonElement>.getBoolean(key: String, default: Boolean): Boolean {
        val value = this[key]
        return when {
            value == null -> {
                default.also { APLogger.error(TAG, "Configuration field $key is missing") }
            }
            !value.isJsonPrimitive -> {
                default.also { APLogger.error(TAG, "Configuration field $key value must be a boolean") }
            }
            value.asJsonPrimitive.isBoolean -> value.asJsonPrimitive.asBoolean
            value.asJsonPrimitive.isNumber -> value.asJsonPrimitive.asNumber.toDouble() != 0.0
            value.asJsonPrimitive.isString -> value.asJsonPrimitive.asBoolean
            else -> default.also { APLogger.error(TAG, "Configuration field $key value must be a boolean") }
        }
    }

    /**
     * Only JSON strings are returned. A number such as 5 yields null with an error logged, not
     * "5".
     */
    private fun Map<String, JsonElement>.getString(key: String): String? {
        val value = this[key]
        return when {
            value == null -> {
                null.also { APLogger.error(TAG, "Configuration field $key is missing") }
            }
            value.isJsonPrimitive && value.asJsonPrimitive.isString -> value.asJsonPrimitive.asString
            else -> null.also { APLogger.error(TAG, "Configuration field $key value must be string") }
        }
    }
}
