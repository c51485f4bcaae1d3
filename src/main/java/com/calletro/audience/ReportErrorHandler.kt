/*
 * Logs the failed app-presented report at debug level with the error's message, and does nothing
 * else.
 */
package com.calletro.audience

import android.util.Log
import rx.functions.Action1

object ReportErrorHandler : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Log.d("AudienceHelper", "Could Not Report App Presented Event: ${throwable.message}")
    }
}
