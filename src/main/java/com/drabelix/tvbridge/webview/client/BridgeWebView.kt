/*
 * Sets up a WebView subclass at construction with JavaScript, DOM storage, wide viewport, media
 * playback without a gesture, and file and content access. It takes its user agent from the app's
 * BridgeConfig, falling back to manifest meta-data. Key events pass first through the optional
 * previewKeyEvent hook, which can consume them before normal dispatch.
 */
package com.drabelix.tvbridge.webview.client

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebSettings
import android.webkit.WebView
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.BaseApplication

class BridgeWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /**
     * Optional hook run before normal key dispatch; returning true consumes the event.
     */
    var previewKeyEvent : ((event: KeyEvent) -> Boolean)? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)

        settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            // The configured user agent wins, then the "user-agent" meta-data entry, then
            // "unknown" if reading meta-data throws; a null result leaves the WebView's default
            // agent in place.
            userAgentString = getConfig()?.userAgent?.value ?: this@BridgeWebView.getUserAgent()
        }
    }

    private fun getConfig(): BridgeConfig? {
        // Null when the application context isn't a BaseApplication or when getComponent() returns
        // null.
        return (context.applicationContext as? BaseApplication)?.getComponent()?.configuration
    }

    private fun getUserAgent(): String? {
        try {
            context.packageManager.apply {
                // A manifest without meta-data makes metaData null, so getString throws the
                // NullPointerException caught below; a missing key just returns null.
                return (getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        .metaData
                        .getString("user-agent"))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(LOG, "Failed to load meta-data, NameNotFound: ${e.message}")
        } catch (e: NullPointerException) {
            Log.e(LOG, "Failed to load meta-data, NullPointer: ${e.message}")
        }

        return "unknown"
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Short-circuit: when the hook returns true, super is skipped and the WebView never sees
        // the event; a null hook falls through to super.
        return (previewKeyEvent?.invoke(event) ?: false) || super.dispatchKeyEvent(event)
    }

    companion object {
        private const val LOG: String = "24iWebView"

        private fun logWebViewSettings(webSettings: WebSettings) {
            Log.v(LOG, "logWebViewSettings")
            Log.v(LOG, " * supportZoom: ${webSettings.supportZoom()}")
            Log.v(LOG, " * getBuiltInZoomControls: ${webSettings.builtInZoomControls}")
            Log.v(LOG, " * getDisplayZoomControls: ${webSettings.displayZoomControls}")
            Log.v(LOG, " * getLoadWithOverviewMode: ${webSettings.loadWithOverviewMode}")
            Log.v(LOG, " * getUseWideViewPort: ${webSettings.useWideViewPort}")
            Log.v(LOG, " * getJavaScriptEnabled: ${webSettings.javaScriptEnabled}")
            Log.v(LOG, " * getJavaScriptCanOpenWindowsAutomatically: ${webSettings.javaScriptCanOpenWindowsAutomatically}")
        }
    }
}
