/*
 * Screen adapter that, besides the base handling, begins a Youbora infinity session named after
 * each opened screen, but only while enabled and after a plugin has been set.
 */
package com.calletro.analytics.youbora

import com.calletro.analytics.adapters.AnalyticsScreenAdapter
import com.npaw.youbora.lib6.plugin.Plugin
import java.util.TreeMap

class ScreenAdapter(
    var isEnabled: Boolean
) : AnalyticsScreenAdapter() {

    private var youboraPlugin: Plugin? = null

    override fun onOpenScreen(screenName: String, data: TreeMap<String, String>?) {
        super.onOpenScreen(screenName, data)
        if (isEnabled) {
            youboraPlugin?.infinity?.begin(screenName)
        }
    }

    fun setPlugin(youbora: Plugin) {
        this.youboraPlugin = youbora
    }
}
