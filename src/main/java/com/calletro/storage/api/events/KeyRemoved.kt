/*
 * Payload posted by StorageEvents.postKeyRemoved; storage holds a StorageType id string.
 */
package com.calletro.storage.api.events

data class KeyRemoved(
        val key: String,
        val namespace: String,
        val storage: String)
