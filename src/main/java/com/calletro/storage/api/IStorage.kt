/*
 * Same operations as StorageRepository, except that getNamespace returns a non-null map;
 * StorageView reads namespaces through this interface when exporting.
 */
package com.calletro.storage.api

/**
 * One of the stores in Storages, by namespace.
 */
interface IStorage {
    fun set(key: String, value: String?, namespace: String)

    fun set(pairs: Map<String, String?>, namespace: String)

    fun get(key: String, namespace: String): String?

    fun getNamespace(namespace: String): Map<String, *>

    fun getNamespaces(): List<String>

    fun remove(key: String, namespace: String)

    fun removeNamespace(namespace: String)
}
