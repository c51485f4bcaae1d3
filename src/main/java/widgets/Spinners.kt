/*
 * Turns a spinner's two-method selection listener into one lambda that takes the selected
 * position; a cleared selection is ignored.
 */
package widgets

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/** Calls [listener] with the position the user selects. */
fun Spinner.onItemSelected(listener: (Int) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
