package com.drabelix.player.base

import java.util.Locale

abstract class Event {
    companion object {
        /**
         * Generates the default event name based on the class's simple name.
         * This method removes the "Event" suffix from the class name and converts it to lowercase.
         *
         * @param javaClass The event class.
         * @return The generated event name.
         */
        fun <T> makeEventName(javaClass: Class<T>): String {
            // For example ErrorEvent gives "error"; a class without the suffix is only lowercased,
            // and Locale.ROOT keeps the result independent of the device language.
            return javaClass.simpleName
                .removeSuffix("Event")
                .lowercase(Locale.ROOT)
        }

        /**
         * The default event name of [T], as [makeEventName] gives it.
         */
        inline fun <reified T> makeEventName(): String = makeEventName(T::class.java)

        /**
         * Constant representing all events.
         * Used as a wildcard when listening to or dispatching events without a specific event name.
         */
        const val ALL = ""
    }

    /**
     * The event name associated with this event.
     * By default, it's derived from the class name by removing "Event" and converting to lowercase.
     * Subclasses can override this to provide custom event names.
     */
    open val eventName: String
        get() = makeEventName(this::class.java)

    /**
     * Compares this event to another object for equality.
     * Two events are considered equal if their classes are the same.
     *
     * @param other The object to compare with this event.
     * @return `true` if the events are of the same class; otherwise, `false`.
     */
    override fun equals(other: Any?): Boolean = other != null && this::class.java == other::class.java

    /**
     * Gets the hash code for this event.
     * The hash code is the same as the hash code of its class.
     *
     * @return The hash code.
     */
    override fun hashCode(): Int = this::class.java.hashCode()

    /**
     * Returns a string representation of the event.
     *
     * @return The simple name of the event's class.
     */
    override fun toString(): String = this::class.java.simpleName
}
