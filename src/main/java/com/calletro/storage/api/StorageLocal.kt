/*
 * Adapts the LocalStorage object to the IStorage interface by forwarding each call unchanged to
 * the matching plain (non-secure) LocalStorage function. The only added behaviour is in
 * getNamespace.
 */
package com.calletro.storage.api

import com.calletro.storage.LocalStorage

class StorageLocal : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        LocalStorage.set(key, value, namespace)
    }

    override fun set(pairs: Map<String, String?>, namespace: String) {
        LocalStorage.set(pairs, namespace)
    }

    override fun get(key: String, namespace: String): String? = LocalStorage.get(key, namespace)

    /**
     * A namespace that LocalStorage reports as null comes back as an empty map, so callers never
     * need a null check.
     */
    override fun getNamespace(namespace: String): Map<String, *> = LocalStorage.getNamespace(namespace) ?: emptyMap<String, Any?>()

    override fun getNamespaces(): List<String> = LocalStorage.getNamespaces()

    override fun remove(key: String, namespace: String) {
        LocalStorage.remove(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        LocalStorage.removeNamespace(namespace)
    }
}
