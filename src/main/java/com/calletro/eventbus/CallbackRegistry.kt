/*
 * Adapts plain callback objects to the event bus. Each subscription wraps a receiver in a
 * SubscriptionCallback, an EventReceiver that hands the typed event back to it, and records the
 * wrapper under the receiver and a (type, source, broker) key. That record lets
 * unsubscribeCallback find the exact wrapper to take off the bus, and it rejects duplicate
 * subscriptions and unsubscribes that match nothing. All access to the record is serialized on the
 * subscriptions map.
 */
package com.calletro.eventbus

import events.Event
import events.EventHolder
import events.EventReceiver
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

class CallbackRegistry(val eventBus: EventBus) {
    private data class CallbackSubscriptionKey(val type: String, val source: String, val broker: String)

    /**
     * The outer key is the receiver object itself, so lookups go by its equals and hashCode; an
     * inner map is dropped once it becomes empty.
     */
    private val subscriptions = mutableMapOf<Any, MutableMap<CallbackSubscriptionKey, SubscriptionCallback<*>>>()

    inline fun <reified T : Any> subscribeCallback(
            receiver: ICallbackReceiver<T>, source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) =
            subscribe(Event.typeOf(T::class.java), receiver, T::class.java, source, broker, scheduler)

    inline fun <reified T : Any> subscribeCallback(
            type: String, receiver: ICallbackReceiver<T>, source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) =
            subscribe(type, receiver, T::class.java, source, broker, scheduler)

    fun <T> subscribeCallback(
            type: String, receiver: ICallbackReceiver<T>, cls: Class<T>, source: String = EventBus.sourceAny,
            broker: String = EventBus.brokerDefault, scheduler: Scheduler = AndroidSchedulers.mainThread()) =
            subscribe(type, receiver, cls, source, broker, scheduler)

    /**
     * Marked PublishedApi because the inline overloads are expanded in callers' code and must
     * still reach this internal function.
     */
    @PublishedApi
    internal fun <T> subscribe(
            type: String, receiver: ICallbackReceiver<T>, cls: Class<T>, source: String, broker: String, scheduler: Scheduler) {
        synchronized(subscriptions) {
            val receiverSubscriptions = subscriptions.getOrPut(receiver) { mutableMapOf() }
            val key = CallbackSubscriptionKey(type, source, broker)
            // For example, subscribing the same receiver twice for one type with the default
            // source and broker throws here, before a second wrapper reaches the bus.
            if (receiverSubscriptions.containsKey(key)) {
                throw IllegalStateException("Callback is already subscribed to $key")
            }
            SubscriptionCallback(receiver, cls, type, source).let {
                // The bus subscription comes before the wrapper is recorded, so if
                // eventBus.subscribe throws, nothing is recorded.
                eventBus.subscribe(it, broker, scheduler)
                receiverSubscriptions[key] = it
            }
        }
    }

    /**
     * The source default here is a literal empty string, which equals EventBus.sourceAny, so
     * default subscribe and unsubscribe calls build the same key; any other triple must match the
     * one used to subscribe.
     */
    fun unsubscribeCallback(type: String, receiver: ICallbackReceiver<*>, source: String = "", broker: String = EventBus.brokerDefault) {
        synchronized(subscriptions) {
            val receiverSubscriptions = subscriptions[receiver]
                    ?: throw IllegalStateException("Callback is not subscribed")
            val key = CallbackSubscriptionKey(type, source, broker)
            val callback = receiverSubscriptions.remove(key)
                    ?: throw IllegalStateException("Callback is not registered as receiver for $key")
            eventBus.unsubscribe(callback, broker)
            if (receiverSubscriptions.isEmpty()) {
                subscriptions.remove(receiver)
            }
        }
    }

    fun interface ICallbackReceiver<T> {
        fun receive(event: Event<T>)
    }

    class SubscriptionCallback<out T>(private val receiver: ICallbackReceiver<T>, private val cls: Class<T>, type: String, source: String) : EventReceiver(type, source) {
        override fun onEvent(eventHolder: EventHolder<*>) {
            // The stored class is what lets the holder produce an Event<T> for the receiver.
            receiver.receive(eventHolder.getEvent(cls))
        }
    }
}
