/*
 * Adapts the SessionStorage object to IStorage, forwarding single-key calls directly and turning
 * null namespace maps into empty ones.
 */
package com.calletro.storage.api

import com.calletro.session.SessionStorage

class StorageSession : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        SessionStorage.set(key, value, namespace)
    }

    /**
     * SessionStorage is called once per entry, since only its single-key set is used here. Entries
     * are written in the map's iteration order, so a failure partway leaves the earlier entries
     * already written.
     */
    override fun set(pairs: Map<String, String?>, namespace: String) {
        pairs.forEach {
            SessionStorage.set(it.key, it.value, namespace)
        }
    }

    override fun get(key: String, namespace: String): String? = SessionStorage.get(key, namespace)

    override fun getNamespace(namespace: String): Map<String, *> = SessionStorage.getNamespace(namespace) ?: emptyMap<String, Any?>()

    override fun getNamespaces(): List<String> = SessionStorage.getNamespaces()

    override fun remove(key: String, namespace: String) {
        SessionStorage.remove(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        SessionStorage.removeNamespace(namespace)
    }
}
