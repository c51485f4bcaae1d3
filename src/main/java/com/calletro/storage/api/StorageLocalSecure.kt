/*
 * Adapts LocalStorage to IStorage using only its secure-named functions, such as setSecure and
 * getSecure. StorageLocal uses the plain functions instead.
 */
package com.calletro.storage.api

import com.calletro.storage.LocalStorage

class StorageLocalSecure : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        LocalStorage.setSecure(key, value, namespace)
    }

    override fun set(pairs: Map<String, String?>, namespace: String) {
        LocalStorage.setSecure(pairs, namespace)
    }

    override fun get(key: String, namespace: String): String? = LocalStorage.getSecure(key, namespace)

    /**
     * A null secure namespace map from LocalStorage is turned into an empty map.
     */
    override fun getNamespace(namespace: String): Map<String, *> = LocalStorage.getSecureNamespace(namespace) ?: emptyMap<String, Any?>()

    override fun getNamespaces(): List<String> = LocalStorage.getSecureNamespaces()

    override fun remove(key: String, namespace: String) {
        LocalStorage.removeSecure(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        LocalStorage.removeSecureNamespace(namespace)
    }
}
