/*
 * Holds account, user-key and plugin-configuration state for Kaltura's Youbora plugin and turns it
 * into Youbora bundles. setConfigs stores that state, so it must run before the other calls; until
 * it does, the account and user are null and the mapping configuration is empty. addYouboraBundle
 * registers the plugin and sets a bundle with no content data. updateYouboraBundle rebuilds the
 * bundle with playableData and pushes it to both the configs and the running player.
 * subscribeToYouboraReportEvent only logs each report sent.
 */
package com.calletro.analytics.youbora.kaltura

import android.content.Context
import android.util.Log

import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.analytics.youbora.configs.YouboraBundleBuilder
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.playkit.PlayKitManager
import com.kaltura.playkit.plugins.youbora.YouboraEvent
import com.kaltura.playkit.plugins.youbora.YouboraPlugin
import com.kaltura.tvplayer.KalturaPlayer

object YouboraKalturaBuilder {
    private var accountId: String? = null
    private var userIdKey: String? = null
    /**
     * The empty default makes every configuration lookup miss, so no content option can be written
     * before setConfigs.
     */
    private var pluginConfigs: Map<*, *> = mapOf<Any?, Any?>()

    /**
     * The user id stored under userIdKey, read as the analytics agent reads it.
     */
    private fun userId(): String? = userIdKey?.takeIf { it.isNotBlank() }?.let {
        // A null or blank key returns null without touching storage, leaving the username null in
        // the bundle.
        YouboraAnalyticsAgent.resolveStorage(it, logErrors = false)
    }

    fun addYouboraBundle(
        context: Context,
        existingConfigs: PKPluginConfigs,
    ): PKPluginConfigs {
        val youboraPluginFactory = YouboraPlugin.factory

        // The factory is registered before its name is used as the config key below.
        PlayKitManager.registerPlugins(
            context,
            *arrayOf(
                youboraPluginFactory,
            )
        )

        // No playableData is passed, so this bundle holds only the account, user, app and device
        // fields.
        val youboraBundle =
            YouboraBundleBuilder.build(
                pluginConfigs,
                accountCode = accountId,
                username = userId()
            )

        // Stores the bundle under the plugin's name in the caller's configs and hands back that
        // same object.
        existingConfigs.setPluginConfig(
            youboraPluginFactory.name,
            youboraBundle,
        )

        return existingConfigs
    }


    fun setConfigs(
        accountId: String?,
        userIdKey: String?,
        pluginConfigs: Map<*, *>
    ){
        this.accountId = accountId
        this.userIdKey = userIdKey
        this.pluginConfigs = pluginConfigs
    }

    fun updateYouboraBundle(
        player: KalturaPlayer?,
        youboraConfigs: PKPluginConfigs,
        playableData: Map<String, Any>,
    ) {
        // Uses the stored configuration to map playableData into content options, and reads the
        // user id again on each call.
        val youboraBundle =
            YouboraBundleBuilder.build(
                pluginConfigs,
                playableData,
                accountId,
                userId()
            )
        val youboraPluginFactory = YouboraPlugin.factory

        youboraConfigs.setPluginConfig(
            youboraPluginFactory.name,
            youboraBundle,
        )

        // With a null player, only the configs object gets the new bundle.
        player?.updatePluginConfig(
            youboraPluginFactory.name,
            youboraBundle
        )
    }

    fun subscribeToYouboraReportEvent(player: KalturaPlayer) {
        player.addListener(
            this,
            YouboraEvent.reportSent,
        ) {
            // Each reportSent event writes its reported event name to the info log.
            Log.i(
                "YouboraKalturaBuilder",
                "Youbora report sent. Reported event name: ${it.reportedEventName}",
            )
        }
    }
}
