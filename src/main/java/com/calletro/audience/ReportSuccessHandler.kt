package com.calletro.audience

import android.util.Log
import q.m.b

/**
 * Receives the response body but only logs that the report went through.
 */
object ReportSuccessHandler: b<String> {
    override fun a(s: String) {
        Log.d("AudienceHelper", "Reported App Presented Event")
    }
}
