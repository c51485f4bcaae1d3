/*
 * Forwards reads and writes to SessionStorage, always naming the namespace explicitly, passed as
 * identifier.
 */
package com.calletro.session

/**
 * Util class Java friendly.
 */
object SessionStorageUtil {

    operator fun get(key: String, identifier: String): String? =
        SessionStorage.get(key, identifier)

    operator fun set(key: String, value: String?, identifier: String) {
        SessionStorage.set(key, value, identifier)
    }
}
