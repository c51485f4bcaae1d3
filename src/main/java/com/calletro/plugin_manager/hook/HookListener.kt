/*
 * A functional interface, so Kotlin callers can pass a lambda for onHookFinished.
 */
package com.calletro.plugin_manager.hook

fun interface HookListener {
    fun onHookFinished()
}
