/*
 * Keeps the player's view at 16:9 inside a RelativeLayout container by registering a global-layout
 * listener on that container. On each layout pass the listener compares the container's size with
 * the last size it handled. When the size has changed, it either fits the height to the longer
 * side or sets the width. It then rewrites the player view's LayoutParams with the new size,
 * centering margins and CENTER_IN_PARENT, and requests layout. The saved size lives inside the
 * anonymous listener, so each call adds a separate listener with its own state.
 */
package com.calletro.kalturaplugin.kaltura.utility

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.kaltura.tvplayer.KalturaPlayer

class PlayerViewManualFitResizer {


    fun addViewRenderedListener(view: RelativeLayout, player: KalturaPlayer) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            // Both start at 0, so the first layout pass with a nonzero size always resizes.
            var lastSavedViewWidth = 0
            var lastSavedViewHeight = 0

            override fun onGlobalLayout() {
                resizePlayerViewToFitRatio()
            }

            private fun resizePlayerViewToFitRatio() {
                // Is null when the player view's params are not RelativeLayout params, and then
                // every ?. assignment below does nothing.
                val kalturaSurfaceParams = player.playerView.layoutParams as? RelativeLayout.LayoutParams
                // Skips work unless width or height differs from the saved size; a change on
                // either axis triggers a resize.
                if (view.width != lastSavedViewWidth || view.height != lastSavedViewHeight) {
                    // The sides are sorted regardless of orientation, so 1080x1920 and 1920x1080
                    // both give a larger side of 1920 and a smaller side of 1080.
                    val largerValue = if (view.width > view.height) view.width else view.height
                    val smallerValue = if (view.width < view.height) view.width else view.height
                    // Integer division truncates before multiplying: a smaller side of 1000 gives
                    // 1000/9=111, then 111*16=1776.
                    var videoWidth = (smallerValue / 9) * 16 /* larger side that fits a 16:9 ratio */
                    // Clamps an oversized width to the container's longer side; the height-fit
                    // branch below checks the unclamped width.
                    if (videoWidth > largerValue && videoWidth > smallerValue) {
                        videoWidth = maxOf(largerValue, smallerValue)
                    }
                    // For 1920x1080, 1920 is not greater than 1920, so the width branch runs. For
                    // a 1000x1000 container, 1776 > 1000, so the height is fitted instead.
                    if ((smallerValue / 9) * 16 > largerValue) {
                        resizeHeight(kalturaSurfaceParams, largerValue, smallerValue)
                    } else {
                        resizeWidth(kalturaSurfaceParams, videoWidth, largerValue)
                    }
                    // The new params trigger another global layout pass, but the saved size now
                    // matches, so that pass does nothing and the resizing does not loop.
                    player.playerView.requestLayout()
                }
            }

            private fun resizeHeight(
                kalturaSurfaceParams: RelativeLayout.LayoutParams?,
                largerValue: Int,
                smallerValue: Int
            ) {
                // For 1000x1000 this gives (1000/16)*9 = 62*9 = 558, and each vertical margin is
                // (1000-558)/2 = 221.
                val videoHeight = (largerValue / 16) * 9 /* smaller side that fits a 16:9 ratio */
                // Records the handled size so later passes at this container size are skipped.
                lastSavedViewHeight = view.height
                lastSavedViewWidth = view.width
                kalturaSurfaceParams?.height = videoHeight
                kalturaSurfaceParams?.topMargin = (smallerValue - videoHeight) / 2
                kalturaSurfaceParams?.bottomMargin = (smallerValue - videoHeight) / 2
                kalturaSurfaceParams?.marginStart = 0
                kalturaSurfaceParams?.marginEnd = 0
                kalturaSurfaceParams?.addRule(RelativeLayout.CENTER_IN_PARENT)
                player.playerView.layoutParams = kalturaSurfaceParams
            }

            private fun resizeWidth(
                kalturaSurfaceParams: RelativeLayout.LayoutParams?,
                videoWidth: Int,
                largerValue: Int
            ) {
                // Height is left at whatever the params already hold.
                kalturaSurfaceParams?.width = videoWidth
                lastSavedViewWidth = view.width
                lastSavedViewHeight = view.height
                // This branch is reached only when videoWidth is at most largerValue, so these
                // margins come out zero or negative. For example, 2400x1080 gives width 1920 and
                // margins of -240.
                kalturaSurfaceParams?.marginStart = (videoWidth - largerValue) / 2
                kalturaSurfaceParams?.marginEnd = (videoWidth - largerValue) / 2
                kalturaSurfaceParams?.topMargin = 0
                kalturaSurfaceParams?.bottomMargin = 0
                kalturaSurfaceParams?.addRule(RelativeLayout.CENTER_IN_PARENT)
                player.playerView.layoutParams = kalturaSurfaceParams
            }
        })
    }

}
