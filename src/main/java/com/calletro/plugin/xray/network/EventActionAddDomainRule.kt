/*
 * Event-log action for network request events, offered only while dynamic interceptors are
 * enabled. It opens a text dialog prefilled with the request's host and appends what the user
 * enters as a new line of the "redirect" debug value, which RequestManipulator parses as rewrite
 * rules.
 */
package com.calletro.plugin.xray.network

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment
import dialogs.EditTextDialog
import java.lang.ref.WeakReference

class EventActionAddDomainRule(private val context: WeakReference<FragmentActivity>) : EventLogFragment.EventAction {
    override fun isApplicable(event: Event): Boolean =
        DynamicInterceptors.isEnabled() && event.category.endsWith("NetworkRequestLogger")

    override fun name(): String = "Change domain"

    override fun apply(event: Event) {

        // Events without a non-empty url string are ignored.
        val uri = (event.data?.get("url") as? String)?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                ?: return

        // Nothing is shown if the activity has already been garbage-collected.
        context.get()?.let {
            EditTextDialog.show(it, fun(r) {
                val redirect = DebugFeatures.getStringValue("redirect") ?: ""
                // the new rule goes on its own line
                val separator = if (redirect.isEmpty() || redirect.endsWith("\n")) "" else "\n"
                // Example: "a" plus rule "b" gives "a\nb", "a\n" gives "a\nb", and an empty value
                // gives just "b".
                DebugFeatures.setStringValue("redirect", "${redirect}${separator}${r}")
            }, uri.host)
        }
    }
}
