package events

/**
 * An event on the bus: what it carries, who sent it, and its type, which is the payload's class
 * name unless the sender names another.
 */
open class Event<out T>(val payload: T, val source: String, val type: String = typeOfPayload(payload)) {
    companion object {
        @JvmStatic
        fun typeOf(cls: Class<*>): String = cls.name

        private fun typeOfPayload(payload: Any?) = payload?.let { typeOf(it.javaClass) } ?: ""
    }
}

typealias BusEvent<T> = Event<T>
