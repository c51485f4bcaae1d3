/*
 * Wraps an ad WebView in a frame and forwards a touch to a gestures target only when the WebView
 * reports no recognised element under it. Adding a WebView child stores it through a weak
 * reference, and removing that child clears it. This lets dispatchTouchEvent query the WebView's
 * hit test result.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.drabelix.player.base.PlayerGesturesTarget
import java.lang.ref.WeakReference

// Container for webview to detect clicks in any form of decoration ads.
class PlayerViewAdvertisement @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var gesturesTarget: PlayerGesturesTarget? = null

    private var weakWebView: WeakReference<WebView?>? = null
    var webView: WebView?
        get() = weakWebView?.get()
        set(value) {
            weakWebView = WeakReference(value)
        }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // If no child consumed the event, return false so the touch falls through to parent views.
        if (!super.dispatchTouchEvent(ev)) return false
        val webView = webView ?: return true  // Don't bypass if there is no webview
        val result = webView.hitTestResult
        // A known hit type, such as a link or image, means the WebView handles the tap itself;
        // only UNKNOWN_TYPE touches reach gesturesTarget.
        if (result.type != WebView.HitTestResult.UNKNOWN_TYPE) return true
        gesturesTarget?.onDelegatedTouchEvent(ev)
        return true
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // If more than one WebView is added, only the last one added is kept.
        if (child is WebView) this.webView = child
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (child == webView) this.webView = null
    }
}
