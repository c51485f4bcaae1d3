/*
 * Turns annotated methods into EventReceivers and keeps them per object, source and broker, so
 * unsubscribe removes exactly those.
 */
package events

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import schedulers.MainSchedulers

/**
 * Subscribes an object's methods marked @Subscribe, each taking one payload class, to the events
 * of that class; they are called on the main thread.
 */
class ObjectsRegistry(private val eventBus: EventBus) {
    private data class Key(val obj: Any, val source: String, val broker: String)

    private val subscriptions = mutableMapOf<Key, List<EventReceiver>>()

    fun subscribe(obj: Any, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault) {
        /**
         * javaClass.methods sees public methods only, inherited ones included. Annotated methods
         * with any other parameter count are skipped.
         */
        val receivers = obj.javaClass.methods
            .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.size == 1 }
            .map { method ->
                val cls = method.parameterTypes[0]
                // The event type comes from the parameter class, so each method receives only
                // events of that type.
                object : EventReceiver(Event.typeOf(cls), source) {
                    override fun onEvent(eventHolder: EventHolder<*>) {
                        // The payload is converted to the parameter class when needed. The call
                        // runs on the main thread scheduler given at subscription.
                        method.invoke(obj, eventHolder.getEvent(cls).payload)
                    }
                }
            }
        synchronized(subscriptions) {
            val key = Key(obj, source, broker)
            // Subscribing the same object, source and broker twice throws IllegalStateException,
            // and the receivers built above are never registered.
            check(key !in subscriptions) { "Object is already subscribed to $source" }
            receivers.forEach { eventBus.subscribe(it, broker, MainSchedulers.mainThread()) }
            subscriptions[key] = receivers
        }
    }

    fun unsubscribe(obj: Any, source: String = EventBus.sourceAny, broker: String = EventBus.brokerDefault) {
        synchronized(subscriptions) {
            // Unsubscribing something that was never subscribed does nothing.
            subscriptions.remove(Key(obj, source, broker))?.forEach { eventBus.unsubscribe(it, broker) }
        }
    }
}

/**
 * Always uses the default broker.
 */
fun EventBus.subscribeObject(obj: Any, source: String = EventBus.sourceAny) =
    EventBus.objectsRegistry.subscribe(obj, source)

fun EventBus.unsubscribeObject(obj: Any, source: String = EventBus.sourceAny) =
    EventBus.objectsRegistry.unsubscribe(obj, source)
