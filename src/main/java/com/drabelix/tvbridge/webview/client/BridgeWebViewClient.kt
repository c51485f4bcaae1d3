/*
 * A WebViewClient that mostly logs page lifecycle and errors, declines form resubmission, and
 * cancels HTTP auth and SSL-error loads. It lets the WebView handle every URL and request itself.
 * Its only state is the callback given at construction, which receives key events the page didn't
 * handle.
 */
package com.drabelix.tvbridge.webview.client

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.InputEvent
import android.view.KeyEvent
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class BridgeWebViewClient(private val callback: BridgeWebViewClientCallback) : WebViewClient() {

    /**
     * Implemented by the host to receive keys that neither the page nor the WebView consumed.
     */
    interface BridgeWebViewClientCallback {
        fun onUnhandledKeyEvent(view: WebView, event: KeyEvent)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) { /** Not used */ }

    override fun onFormResubmission(view: WebView, dontResend: Message?, resend: Message?) {
        Log.v(LOGTAG, "onFormResubmission")
        // Sending dontResend tells the WebView not to repost the form; if it is null, nothing is
        // sent.
        dontResend?.sendToTarget()
    }

    override fun onLoadResource(view: WebView, url: String?) { /** Not used */ }

    override fun onPageFinished(view: WebView, url: String?) {
        Log.v(LOGTAG, "onPageFinished - $url")
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        Log.v(LOGTAG, "onPageStarted - $url")
    }

    /**
     * Legacy overload taking an error code and URL; on API 23 and above the platform calls the
     * WebResourceRequest overload below instead.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        Log.v(LOGTAG, "onReceivedError (<=22) - $description")
    }

    /**
     * Report web resource loading error to host application.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // WebResourceError.description exists only from API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v(LOGTAG, "onReceivedError (>=23) - ${error.description}")
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        Log.v(LOGTAG, "onReceivedHttpAuthRequest - $host")
        // Cancelling sends no credentials, so the protected resource fails to load.
        handler.cancel()
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v(LOGTAG, "onReceivedError (>=23) - ${errorResponse.statusCode} ${errorResponse.reasonPhrase}")
        }
    }

    override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String?) {
        Log.v(LOGTAG, "onReceivedLoginRequest - $realm")
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Log.v(LOGTAG, "onReceivedSslError - $error")
        // Cancelling stops the load instead of proceeding past the certificate error.
        handler.cancel()
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        Log.v(LOGTAG, "onScaleChanged - oldScale: $oldScale, newScale: $newScale")
    }

    /**
     * Declared final, so subclasses cannot replace this handling.
     */
    @TargetApi(21)
    final override fun onUnhandledInputEvent(view: WebView?, event: InputEvent) {
        // Below API 21 the method does nothing, not even the super call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.v(LOGTAG, "onUnhandledInputEvent (>=21) - $event")
            super.onUnhandledInputEvent(view, event)
        }
    }

    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        // Forwards keys the page left unhandled to the host callback.
        callback.onUnhandledKeyEvent(view, event)
    }

    /**
     * Returning null lets the WebView fetch every resource normally.
     */
    override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? = null

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = null

    /**
     * False lets every key event reach the page first.
     */
    override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean = false

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.v(LOGTAG, "shouldOverrideUrlLoading - $url")
        // False lets the WebView load the URL itself rather than handing it to the host.
        return false
    }

    companion object {
        private const val LOGTAG = "24iWebViewClient"
    }
}
