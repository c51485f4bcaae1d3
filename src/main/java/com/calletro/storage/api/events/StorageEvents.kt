/*
 * Publishes storage change notifications on the shared EventBus instance. Each payload is wrapped
 * in an Event whose source string joins a common prefix with the storage type id. Subscribers can
 * therefore tell which storage changed from the source alone; for example, StorageType.local gives
 * the source "StorageEvents/local".
 */
package com.calletro.storage.api.events

import com.calletro.eventbus.EventBus
import com.calletro.storage.api.Storages.StorageType
import eventbus.Event

object StorageEvents {

    /**
     * All three post functions share this prefix, so changing it changes the source of every
     * storage event.
     */
    const val StorageSourcePrefix = "StorageEvents/"

    fun postKeyChanged(key: String, namespace: String, storage: StorageType, value: String) {
        EventBus.instance.publish(
                Event(KeyChanged(key, namespace, storage.id, value),
                        "${StorageSourcePrefix}${storage.id}"))
    }

    fun postKeyRemoved(key: String, namespace: String, storage: StorageType) {
        EventBus.instance.publish(
                Event(KeyRemoved(key, namespace, storage.id),
                        "${StorageSourcePrefix}${storage.id}"))
    }

    fun postNamespaceRemoved(namespace: String, storage: StorageType) {
        EventBus.instance.publish(
                Event(NamespaceRemoved(namespace, storage.id),
                        "${StorageSourcePrefix}${storage.id}"))
    }

}
