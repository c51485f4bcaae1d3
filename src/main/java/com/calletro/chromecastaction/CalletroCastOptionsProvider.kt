/*
 * Supplies the Cast receiver app id from the plugin instance, or the parent provider's id when
 * there is no plugin or its id is null or empty.
 */
package com.calletro.chromecastaction

import android.content.Context

import com.reactnative.googlecast.GoogleCastOptionsProvider

class CalletroCastOptionsProvider : GoogleCastOptionsProvider() {
    override fun getReceiverApplicationId(context: Context): String {
        val plugin = ChromecastActionPlugin.getInstance()
        val receiverAppId = plugin?.getReceiverAppId()

        return if (receiverAppId.isNullOrEmpty())
            super.getReceiverApplicationId(context)
        else
            receiverAppId
    }
}
