/*
 * Keeps receivers in subscription order and hands each matching event to them asynchronously.
 */
package events

import io.reactivex.Scheduler

/**
 * Delivers each published event to the receivers that accept it, each on its own scheduler.
 */
class Broker {
    private val receivers = LinkedHashMap<EventReceiver, Scheduler>()

    fun subscribe(receiver: EventReceiver, scheduler: Scheduler) {
        synchronized(receivers) { receivers[receiver] = scheduler }
    }

    fun unsubscribe(receiver: EventReceiver) {
        synchronized(receivers) { receivers.remove(receiver) }
    }

    fun publish(event: Event<*>) {
        // Matches are copied under the lock and scheduled outside it. A receiver can then
        // subscribe or unsubscribe from onEvent without blocking, and a published event still
        // reaches a receiver removed meanwhile.
        val targets = synchronized(receivers) { receivers.filterKeys { it.accepts(event) } }
        targets.forEach { (receiver, scheduler) ->
            scheduler.scheduleDirect { receiver.onEvent(EventHolder(event)) }
        }
    }
}
