/*
 * Holds the registry that maps each storage type id to its IStorage adapter.
 */
package com.calletro.storage.api

object Storages {

    enum class StorageType(val id: String) {
        session ("session"),
        local ("local"),
        secure ("secure")
    }

    /**
     * Keyed by StorageType.id strings, e.g. "secure" yields the StorageLocalSecure instance; as a
     * var it can be reassigned.
     */
    var storages: Map<String, IStorage> = mapOf<String, IStorage>(
            StorageType.session.id to StorageSession(),
            StorageType.local.id to StorageLocal(),
            StorageType.secure.id to StorageLocalSecure())

}
