package com.calletro.audience

import android.util.Log
import rx.functions.Action1 as b

/**
 * Logs the message only; the error is not rethrown or retried.
 */
object ReportErrorHandler : b<Throwable> {
    override fun call(throwable: Throwable) {
        Log.d("AudienceHelper", "Could Not Report App Presented Event: ${throwable.message}")
    }
}
