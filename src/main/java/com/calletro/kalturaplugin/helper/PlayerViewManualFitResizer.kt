/*
 * Keeps a Kaltura player view sized to a 16:9 box inside a RelativeLayout by listening to every
 * global layout pass of the container. The listener remembers the last container size and returns
 * early when it has not changed. Otherwise it measures the larger and smaller sides, chooses
 * whether to fix the height or the width, writes new layout params with centering margins, and
 * requests a new layout. The listener is never removed, so it lives as long as the view tree
 * observer.
 */
package com.calletro.kalturaplugin.helper

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.kaltura.tvplayer.KalturaPlayer

class PlayerViewManualFitResizer {

    fun addViewRenderedListener(view: RelativeLayout, player: KalturaPlayer) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            // Last container size seen; both start at 0, so the first non-empty layout always
            // resizes.
            var lastSavedViewHeight = 0
            var lastSavedViewWidth = 0

            override fun onGlobalLayout() {
                resizePlayerViewToFitRatio()
            }

            private fun resizeHeight(
                params: RelativeLayout.LayoutParams?,
                width: Int,
                height: Int
            ) {
                // Integer division runs first: width 1000 gives 1000 / 16 = 62, then 62 × 9 = 558.
                val mHeight = width / 16 * 9

                lastSavedViewHeight = mHeight
                lastSavedViewWidth = params?.width ?: 0

                params?.height = mHeight
                // Equal top and bottom margins center the shorter box vertically; with height 1000
                // and mHeight 558, each margin is 221.
                params?.topMargin = (height - mHeight) / 2
                params?.bottomMargin = (height - mHeight) / 2
                // change if needed to support rtl
                params?.marginStart = 0
                params?.marginEnd = 0
                params?.addRule(RelativeLayout.CENTER_IN_PARENT)
                player.playerView.layoutParams = params
            }

            private fun resizeWidth(
                params: RelativeLayout.LayoutParams?,
                width: Int,
                height: Int
            ) {
                params?.width = width
                lastSavedViewWidth = width
                lastSavedViewHeight = params?.height ?: 0

                // Start and end margins take half the difference between the given width and
                // height.
                params?.marginStart = (width - height) / 2
                params?.marginEnd = (width - height) / 2
                params?.topMargin = 0
                params?.bottomMargin = 0
                params?.addRule(RelativeLayout.CENTER_IN_PARENT)
                player.playerView.layoutParams = params
            }

            private fun resizePlayerViewToFitRatio() {
                val layoutParams = player.playerView.layoutParams as? RelativeLayout.LayoutParams
                // return if already resized
                if (view.width == lastSavedViewWidth && view.height == lastSavedViewHeight) return
                // h is the larger side and w the smaller, whatever the orientation.
                val h = if (view.width > view.height) view.width else view.height
                val w = if (view.width < view.height) view.width else view.height
                // Width for a 16:9 box on the short side; w = 1080 gives 1080 / 9 × 16 = 1920.
                var neededW = w / 9 * 16
                if (neededW > h && neededW > w) { // too smal screen, just fill...
                    neededW = Math.max(h, w)
                }
                // A 1000×1000 container gives 1776 > 1000, so the height is fixed to 558; a
                // 1920×1080 one gives 1920, not above 1920, so the width path runs.
                if (w / 9 * 16 > h) {
                    resizeHeight(layoutParams, h, w)
                } else {
                    resizeWidth(layoutParams, neededW, h)
                }
                // Stores the container size after resizing so the layout pass caused by
                // requestLayout returns early instead of resizing again.
                lastSavedViewWidth = view.width
                lastSavedViewHeight = view.height
                player.playerView.requestLayout()
            }
        })
    }
}
