package com.calletro.xray.core

/**
 * asMap returns this same instance, so later changes to the context show through the returned map.
 */
open class LogContext : HashMap<String, Any>() {

    // Exposes this context as a read-only map
    open fun asMap(): Map<String, Any> = this
}
