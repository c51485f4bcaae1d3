/*
 * Declares only the EventAction contract: isApplicable filters events, name identifies the action,
 * and apply runs it.
 */
package com.calletro.xray.ui.fragments

import androidx.fragment.app.Fragment
import com.calletro.xray.core.Event

/** X-Ray's event log; its actions act on one logged event. */
class EventLogFragment : Fragment() {
    interface EventAction {
        fun isApplicable(event: Event): Boolean

        fun name(): String

        fun apply(event: Event)
    }
}
