/*
 * Checks that an EventDispatcher delivers events to type listeners and to Event.ALL listeners in
 * registration order, and stops delivery once their handles are closed.
 */
package com.drabelix.player.base

import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class PlayerEventsTest {
    /** A player whose only working members are the listener ones, backed by an [EventDispatcher]. */
    private fun playerOn(dispatcher: EventDispatcher) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(PlayerBase::class.java)
    ) { _, method, args ->
        when (method.name) {
            "addEventListener" -> dispatcher.addEventListener(args[0] as String, args[1] as EventListener)
            "removeEventListener" -> dispatcher.removeEventListener(args[0] as String, args[1] as EventListener)
        }
        // Every proxied call returns null; only the two listener methods reach the dispatcher.
        null
    } as PlayerBase

    @Test
    fun eventsReachListenersByTypeAndAllUntilDisposed() {
        val dispatcher = EventDispatcher()
        val player = playerOn(dispatcher)
        val seen = mutableListOf<String>()
        val dispose = EventListenerDispose()
        // This registration is collected into dispose, so one close() removes it; the PauseEvent
        // overload instead returns its own handle.
        player.addEventListener(PlayEvent::class, dispose) { seen += "play:" + it.eventName }
        dispatcher.addEventListener(Event.ALL, EventListener { seen += "all:" + it.eventName })
        val single = player.addEventListener<PauseEvent> { seen += "pause" }

        dispatcher.dispatch(PlayEvent())
        dispatcher.dispatch(PauseEvent())
        dispatcher.dispatch(StateEvent(PlayerStateBuilder(null), emptyList()))
        dispose.close()
        single.close()
        dispatcher.dispatch(PlayEvent())
        dispatcher.dispatch(PauseEvent())

        // Per event, listeners fire in registration order: play before all, but all before pause,
        // because the ALL listener was added between them. After closing, only the ALL listener
        // hears.
        assertEquals(listOf("play:play", "all:play", "all:pause", "pause", "all:state", "all:play", "all:pause"), seen)
        // Event names are the class name in lower case.
        assertEquals("castingstarted", Event.makeEventName<CastingStarted>())
    }
}
