/*
 * Lets eventbus code refer to events of any payload type.
 */
package eventbus

typealias BusEvent = events.Event<*>
