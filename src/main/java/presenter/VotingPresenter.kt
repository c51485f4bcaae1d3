/*
 * Implements the voting web view client's URL hook: handleUrl returns false for http and https
 * URLs and true for every other URL.
 */
package presenter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.calletro.voting.VotingWebViewClient
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Decides the voting page's navigation: web pages load in the view; a link to "close" on any
 * other scheme (the app's own, as in tvbridge://close) sends onClose to the JS component.
 */
class VotingPresenter(
    private val context: Context,
    private val activity: Activity?,
    private val webView: WebView,
    private val disableRabbi: Boolean
) : VotingWebViewClient.IWebViewClient {
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme == "http" || uri.scheme == "https") return false
        // Only the host is checked, so any non-web scheme with the host close fires onClose, and
        // other non-web URLs get no action. The context must be a ReactContext for the cast to
        // succeed.
        if (uri.host == "close") {
            (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(webView.id, "onClose", null)
        }
        return true
    }
}
