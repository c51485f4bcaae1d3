/*
 * Reports each opened screen to the Chartbeat tracker after the base adapter's own handling.
 */
package com.calletro.analytics.chartbeat

import android.util.Log
import com.calletro.analytics.adapters.AnalyticsScreenAdapter
import com.calletro.util.AppContext
import com.chartbeat.androidsdk.Tracker
import java.util.TreeMap

class ScreenAdapter : AnalyticsScreenAdapter() {
	override fun onOpenScreen(screenName: String, extras: TreeMap<String, String>?) {
		super.onOpenScreen(screenName, extras)
		val screenId = extras?.get("screen_layout_id")
		val screenType = extras?.get("screen_type") ?: ""

		// Screen "Home" with type "list" gives "Home list"; a missing or empty type leaves just
		// "Home".
		val name = "${screenName}${if (screenType.isNotEmpty()) " $screenType" else ""}"
		Log.d("Chartbeat", "trackScreen id: ${screenId} name: ${name}")
		Tracker.trackView(AppContext.get(), screenId, name)
	}
}
