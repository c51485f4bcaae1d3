/*
 * Implemented by the screen. WebViewModel holds one after attachView and forwards the page's
 * requests to it.
 */
package com.drabelix.tvbridge.webview.view

/**
 * The screen that [com.drabelix.tvbridge.webview.viewmodel.WebViewModel] drives: the web view,
 * the URL editor, the video layout, audio focus and purchases.
 */
interface Mainview {
    fun abandonAudioFocus()
    fun exitFullscreen(width: Int, height: Int, left: Int, top: Int)
    fun goFullscreen()
    fun hideKeyboard()
    fun launchIapPurchase(sku: String)
    fun loadUrl(url: String?)
    fun onBackPressed()
    /**
     * Answers with an AudioManager request result code, which WebViewModel returns unchanged.
     */
    fun requestAudioFocus(): Int
    fun setBlackCurtainVisibility(visibility: Int)
    fun setUrlToView(urlString: String?)
    fun showMessage(message: String?)
}
