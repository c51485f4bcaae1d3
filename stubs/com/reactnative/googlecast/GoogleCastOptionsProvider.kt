/*
 * Stand-in for react-native-google-cast's options provider. npm serves the package, but its
 * Android sources reach the rest of its Cast module (its cast context, expanded controller
 * activity ...), so only this class is written here: the Cast options with the receiver
 * application id, which the app's manifest may name, else Google's default media receiver.
 */
package com.reactnative.googlecast

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

open class GoogleCastOptionsProvider : OptionsProvider {
    protected open fun getReceiverApplicationId(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.reactnative.googlecast.RECEIVER_APPLICATION_ID")
            ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID

    /**
     * Unlike the library's provider, this sets no media options, so no notification or expanded
     * controller activity is named.
     */
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder().setReceiverApplicationId(getReceiverApplicationId(context)).build()

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
