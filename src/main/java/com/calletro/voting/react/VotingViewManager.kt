/*
 * Exposes a WebView to React Native as the KanVotingWebView component. Each instance has
 * JavaScript and DOM storage enabled and fills its parent. It gets a VotingWebViewClient backed by
 * its own new VotingPresenter, so that presenter makes every navigation decision. Setting the url
 * prop starts a load, and an onClose bubbling event is declared for JavaScript.
 */
package com.calletro.voting.react

import android.view.ViewGroup
import android.webkit.WebView

import com.calletro.voting.VotingWebViewClient
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import presenter.VotingPresenter

class VotingViewManager(context: ReactApplicationContext) : SimpleViewManager<WebView>() {

    private val context = context

    /**
     * Maps the native event name onClose to the bubbling JavaScript handler onClose. Events must
     * be emitted under this exact name to reach JavaScript.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.builder<String, Any>()
                .put("onClose",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onClose")))
                .build()
    }

    override fun createViewInstance(context: ThemedReactContext): WebView {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        // With multiple windows turned off, links that target a new window load in this same
        // WebView.
        webView.settings.setSupportMultipleWindows( false )
        webView.settings.domStorageEnabled = true
        webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The presenter gets the themed context and the current activity, which is null when no
        // activity is attached.
        val client = VotingPresenter(context, context.currentActivity, webView, false)
        webView.webViewClient = VotingWebViewClient(client)
        return webView

    }

    override fun onDropViewInstance(view: WebView) {
        super.onDropViewInstance(view)

    }

    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Every new non-null url prop value triggers a fresh load; a null view is ignored.
     */
    @ReactProp(name = "url")
    fun loadUrl(view: WebView?, url: String?) {
        if (url != null) view?.loadUrl(url)
    }

    companion object {
        const val REACT_CLASS = "KanVotingWebView"
    }
}
