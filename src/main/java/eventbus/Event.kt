/*
 * Makes the events package's Event type usable under the eventbus package name.
 */
package eventbus

typealias Event<T> = events.Event<T>
