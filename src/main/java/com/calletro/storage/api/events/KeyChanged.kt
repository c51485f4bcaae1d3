/*
 * Payload posted by StorageEvents.postKeyChanged; storage holds a StorageType id string.
 */
package com.calletro.storage.api.events

data class KeyChanged(
    val key: String,
    val namespace: String,
    val storage: String,
    val value: String)
