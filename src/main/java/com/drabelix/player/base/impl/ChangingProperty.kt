/*
 * Holds a value and emits the event built by onChange only when an assignment is unequal to the
 * current value; the initial value emits nothing.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener

internal class ChangingProperty<T>(private val events: EventListener, value: T, private val onChange: () -> Event) {
    var value: T = value
        set(value) {
            if (field == value) {
                return
            }

            field = value
            events.onEvent(onChange())
        }
}
