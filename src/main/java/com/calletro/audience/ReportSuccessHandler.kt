/*
 * Logs at debug level that the app-presented event went out, and ignores the response.
 */
package com.calletro.audience

import android.util.Log
import rx.functions.Action1

object ReportSuccessHandler: Action1<String> {
    override fun call(s: String) {
        Log.d("AudienceHelper", "Reported App Presented Event")
    }
}
