/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.shared.extensions

/**
 * The SDK's log hub; each area of the SDK has its own [Logger], reached by an extension.
 */
object Log {
    class Logger(private val tag: String) {
        fun debug(message: String) { android.util.Log.d(tag, message) }
        fun warn(message: String) { android.util.Log.w(tag, message) }
        fun error(message: String) { android.util.Log.e(tag, message) }
    }
}
