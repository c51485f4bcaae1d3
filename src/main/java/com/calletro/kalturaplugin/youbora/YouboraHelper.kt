/*
 * Forwards each call to YouboraKalturaBuilder unchanged and returns that builder's result.
 */
package com.calletro.kalturaplugin.youbora

import com.calletro.analytics.youbora.kaltura.YouboraKalturaBuilder
import com.calletro.util.AppContext
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.tvplayer.KalturaPlayer

object YouboraHelper {

    /**
     * Supplies the application context from AppContext, so callers only pass the plugin configs.
     */
    fun optAddYouboraBundle(configs: PKPluginConfigs): PKPluginConfigs =
        YouboraKalturaBuilder.addYouboraBundle(AppContext.get(), configs)

    fun optUpdateYouboraBundle(
        player: KalturaPlayer?,
        youboraConfigs: PKPluginConfigs,
        playableData: Map<String, Any>
    ) = YouboraKalturaBuilder.updateYouboraBundle(player, youboraConfigs, playableData)

    fun subscribeToYouboraReportEvent(player: KalturaPlayer) =
        YouboraKalturaBuilder.subscribeToYouboraReportEvent(player)
}
