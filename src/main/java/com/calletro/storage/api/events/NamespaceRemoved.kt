/*
 * Payload posted by StorageEvents.postNamespaceRemoved; storage holds a StorageType id string.
 */
package com.calletro.storage.api.events

data class NamespaceRemoved(
        val namespace: String,
        val storage: String)
