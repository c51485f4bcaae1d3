/*
 * Forwards each event delivered for its name and source to the router, tagged with the
 * subscription ID that created it.
 */
package com.calletro.eventbus

import events.EventHolder
import events.EventSubscriber

class EventRouteSubscriber(
    val router: ReactNativeRegistry.IEventRouter,
    val subscriptionID: String,
    eventName: String,
    source: String
) : EventSubscriber(eventName, source) {
    override fun onEvent(eventHolder: EventHolder<*>) {
        router.routeEvent(subscriptionID, eventHolder.getEvent())
    }
}
