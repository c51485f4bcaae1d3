/*
 * Builds a new dialog on each call; nothing is kept between calls.
 */
package dialogs

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/** A dialog with one text field, prefilled with [text]; OK hands the text to [onDone]. */
object EditTextDialog {
    fun show(activity: FragmentActivity, onDone: (String) -> Unit, text: String?) {
        val input = EditText(activity).apply { setText(text) }
        // Cancel, back and outside dismissal skip onDone. OK passes the text as edited, which may
        // be empty.
        AlertDialog.Builder(activity)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onDone(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
