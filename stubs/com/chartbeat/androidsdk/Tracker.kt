/*
 * Stand-in for Chartbeat's Android SDK, an analytics service that no registry serves: the tracker
 * keeps the view that the app is on and sends nothing.
 */
package com.chartbeat.androidsdk

import android.content.Context

object Tracker {
    var viewId: String? = null
        private set
    var viewTitle: String? = null
        private set

    @JvmStatic
    fun trackView(context: Context, viewId: String?, viewTitle: String) {
        this.viewId = viewId
        this.viewTitle = viewTitle
    }
}
