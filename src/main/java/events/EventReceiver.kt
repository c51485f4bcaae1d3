/*
 * Receivers filter events by type and source. EventHolder lets a receiver read the payload as its
 * own class.
 */
package events

import com.calletro.util.serialization.SerializationUtils

/**
 * Receives the events of one type; an empty source takes them from any source.
 */
abstract class EventReceiver(val type: String, val source: String) {
    abstract fun onEvent(eventHolder: EventHolder<*>)

    /**
     * Example: with source "" and type T, any T is accepted; with source "a", only a T from "a" is
     * accepted.
     */
    fun accepts(event: Event<*>) = event.type == type && (source.isEmpty() || source == event.source)
}

abstract class EventSubscriber(name: String, source: String) : EventReceiver(name, source)

/**
 * Hands a received event on, as it was sent or with its payload converted to the class the
 * receiver asks for.
 */
class EventHolder<out T>(private val event: Event<T>) {
    fun getEvent(): Event<T> = event

    fun <R> getEvent(cls: Class<R>): Event<R> = Event(convert(event.payload, cls), event.source, event.type)

    @Suppress("UNCHECKED_CAST")
    private fun <R> convert(payload: Any?, cls: Class<R>): R = when {
        // A null payload, or one that already fits, is cast unchanged. Others go through a Gson
        // JSON tree into cls, for example a map into a model class.
        payload == null || cls.isInstance(payload) -> payload as R
        else -> SerializationUtils.getGson().let { it.fromJson(it.toJsonTree(payload), cls) }
    }
}
