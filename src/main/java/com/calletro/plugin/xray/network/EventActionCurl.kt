/*
 * Builds a curl command line from a logged network request's method, url, headers and body, and
 * shows it in a dialog whose positive button copies it to the clipboard. The action is only
 * offered for events whose category ends with NetworkRequestLogger.
 */
package com.calletro.plugin.xray.network

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import clipboard.ClipboardHelper
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment
import java.lang.ref.WeakReference

class EventActionCurl(private val context: WeakReference<FragmentActivity>) : EventLogFragment.EventAction {
    override fun isApplicable(event: Event): Boolean =
            event.category.endsWith("NetworkRequestLogger")

    override fun name(): String = "CURL"

    override fun apply(event: Event) {
        event.data?.let {
            val url = it["url"]?.toString()
            val body = it["requestBody"]?.toString()
            val method = it["method"]
            val headers = mutableListOf<Pair<String, String>>()

            (it["requestHeaders"] as? Map<String, Iterable<String>>)?.forEach { (key, values) ->
                values.forEach { value ->
                    headers.add(key to value)
                }
            }
            // Each header value becomes its own -H flag, so a key with two values yields two
            // flags.
            val headerStr = if (headers.isEmpty()) "" else headers.joinToString(separator = " ") { header ->
                "-H '${header.first}: ${header.second}'"
            }
            // A missing or empty body omits the -d flag.
            val dataStr = if (body.isNullOrEmpty()) "" else "-d '$body'"

            // Example: method GET, url u, no headers and no body gives "curl -X GET 'u'" followed
            // by the two empty slots' spaces.
            val curlCommand = "curl -X $method '$url' $headerStr $dataStr"
            // The dialog is shown only if the activity is still alive.
            context.get()?.let {
                AlertDialog.Builder(it).setTitle("CURL")
                        .setMessage(curlCommand)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.copy) { _, _ ->
                            ClipboardHelper.copy(it, curlCommand, "cURL")
                        }
                        .show()
            }
        }
    }
}
