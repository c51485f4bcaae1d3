/*
 * Builds a plain-text send intent that carries the file's name as subject and its whole text as
 * body, then opens the system chooser from the given activity.
 */
package util

import android.app.Activity
import android.content.Intent
import java.io.File

object IntentUtil {
    /** Offers the log file's text to the apps that can send it. */
    fun sendLogReport(activity: Activity, file: File) {
        // The whole file is read into memory on the calling thread.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .putExtra(Intent.EXTRA_TEXT, file.readText())
        activity.startActivity(Intent.createChooser(send, file.name))
    }
}
