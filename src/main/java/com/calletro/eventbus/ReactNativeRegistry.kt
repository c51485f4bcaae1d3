/*
 * Keeps bridge subscriptions by ID, each mapping sources to the subscribers registered on the bus
 * for it. Subscribe builds one router-forwarding subscriber per event name and source, registers
 * it, then records the group. Unsubscribe and clear remove groups and deregister their
 * subscribers. Outcomes reach callers by resolving or rejecting the promise.
 */
package com.calletro.eventbus

import com.calletro.util.APLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import events.Event
import events.EventSubscriber
import schedulers.MainSchedulers

class ReactNativeRegistry(val eventBus: EventBus) {
    interface IEventRouter {
        fun routeEvent(subscriptionID: String, event: Event<*>)
    }

    /**
     * Subscribe adds a group here only after every source was processed without exception.
     */
    val subscriptions = mutableMapOf<String, MutableMap<String, List<EventSubscriber>>>()

    fun rejectPromise(promise: Promise, message: String, error: Throwable? = null) {
        APLogger.error("ReactNativeEventBusBridge", message)
        promise.reject("ReactNativeEventBusBridge", message, error)
    }

    @Synchronized
    fun subscribe(subscriptionID: String,
                  readableMap: ReadableMap,
                  router: IEventRouter,
                  resultPromise: Promise) {
        // A duplicate ID is rejected rather than merged, leaving the earlier group unchanged.
        if (subscriptions.containsKey(subscriptionID)) {
            rejectPromise(resultPromise, "Subscription $subscriptionID already exist")
            return
        }
        try {
            val sources = readableMap.keySetIterator()
            val newSubscriptions = mutableMapOf<String, List<EventSubscriber>>()
            while (sources.hasNextKey()) {
                val source = sources.nextKey()
                // Each value must be an array of name strings; a missing array or a non-string
                // name throws, and the catch rejects.
                val eventNames = readableMap.getArray(source)!!
                var eventSubscriptions = eventNames
                    .toArrayList()
                    .map { it as String }
                    .map { EventRouteSubscriber(router, subscriptionID, it, source) }
                // For example, source A with names x and y yields two subscribers, both registered
                // under "default".
                eventSubscriptions.forEach { eventBus.subscribe(it, "default", MainSchedulers.mainThread()) }
                newSubscriptions[source] = eventSubscriptions
            }
            subscriptions[subscriptionID] = newSubscriptions
            resultPromise.resolve(subscriptionID)
        } catch (e: Exception) {
            rejectPromise(resultPromise, "Subscribe $subscriptionID failed", e)
        }
    }

    @Synchronized
    fun unsubscribe(subscriptionID: String, resultPromise: Promise) {
        // Removing first means the ID leaves the registry even if deregistering throws.
        val removedSubscriptions = subscriptions.remove(subscriptionID)
        if (removedSubscriptions == null) {
            rejectPromise(resultPromise, "Subscription $subscriptionID does not exist")
            return
        }
        try {
            unsubscribeEntries(removedSubscriptions)
            resultPromise.resolve(true)
        } catch (e: Exception) {
            rejectPromise(resultPromise, "Unsubscribe $subscriptionID failed", e)
        }
    }

    /**
     * Uses the same "default" key as subscribe; callers remove the group from the map themselves.
     */
    fun unsubscribeEntries(removedSubscriptions: MutableMap<String, List<EventSubscriber>>) {
        removedSubscriptions.entries.forEach { entry ->
            entry.value.forEach { eventBus.unsubscribe(it, "default") }
        }
    }

    @Synchronized
    fun clearSubscriptions() {
        // No promise here, so an exception from the bus reaches the caller.
        subscriptions.values.forEach { unsubscribeEntries(it) }
        subscriptions.clear()
    }
}
