/*
 * Namespaces partition the keys, so the same key can hold different values in two namespaces.
 * getNamespace may return null, and set takes either one key or a whole map.
 */
package com.calletro.storage

/**
 * A key-value store split into namespaces; a null value removes its key.
 */
interface StorageRepository {
    fun set(key: String, value: String?, namespace: String)

    fun set(pairs: Map<String, String?>, namespace: String)

    fun remove(key: String, namespace: String)

    fun removeNamespace(namespace: String)

    fun get(key: String, namespace: String): String?

    fun getNamespace(namespace: String): Map<String, *>?

    fun getNamespaces(): List<String>
}
