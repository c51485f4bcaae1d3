/*
 * Keeps named brokers, creating each on first use, and routes subscribe, unsubscribe and publish
 * to the broker named. The companion holds the process-wide bus instance and the registries built
 * on it.
 */
package com.calletro.eventbus

import events.Broker
import events.Event
import events.EventReceiver
import events.ObjectsRegistry
import io.reactivex.Scheduler

class EventBus internal constructor() {
    companion object {
        const val sourceAny = ""
        const val brokerDefault = "default"

        @JvmStatic
        val instance = EventBus()

        @JvmStatic
        val objectsRegistry = ObjectsRegistry(instance)

        @JvmStatic
        val callbackRegistry = CallbackRegistry(instance)

        @JvmStatic
        val reactNativeRegistry = ReactNativeRegistry(instance)
    }

    private val brokersByName = mutableMapOf<String, Broker>()

    /**
     * getOrPut runs under the map's lock, so two threads asking for a new name get the same
     * Broker.
     */
    fun getBroker(name: String) = synchronized(brokersByName) {
        brokersByName.getOrPut(name) { Broker() }
    }

    internal fun subscribe(receiver: EventReceiver, broker: String, scheduler: Scheduler) = getBroker(broker).let { synchronized(it) { it.subscribe(receiver, scheduler) } }

    internal fun unsubscribe(receiver: EventReceiver, broker: String = brokerDefault) {
        synchronized(brokersByName) {
            // Unlike subscribe and publish, unsubscribing from a name never used throws instead of
            // creating a broker.
            val existingBroker = brokersByName[broker]
                ?: throw IllegalStateException("Broker $broker does not exists")
            existingBroker.unsubscribe(receiver)
        }
    }

    fun publish(event: Event<*>, broker: String = brokerDefault) = getBroker(broker).publish(event)
}
