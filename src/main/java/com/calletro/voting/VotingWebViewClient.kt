/*
 * Sends every navigation attempt in a WebView to a presenter. Both forms of
 * shouldOverrideUrlLoading pass the URL string to IWebViewClient.handleUrl and return its answer,
 * so the presenter decides whether the WebView loads the page. Resource interception and
 * page-finished callbacks keep the default WebViewClient behaviour.
 */
package com.calletro.voting

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class VotingWebViewClient(presenter: IWebViewClient) : WebViewClient() {
    private val presenter = presenter

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return presenter.handleUrl(request.url.toString())
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return presenter.handleUrl(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

    }

    interface IWebViewClient {
        /**
         * Returning true stops the WebView from loading the URL; returning false lets the WebView
         * load it.
         */
        fun handleUrl(url: String): Boolean
    }
}
