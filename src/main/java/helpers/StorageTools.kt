/*
 * View helpers for inflating and popup menus, plus exporting and importing storage contents and
 * reading a file chosen in the system picker.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.calletro.storage.api.Storages
import org.json.JSONObject

/** Inflates [layout] into [container], binds it and adds it. */
fun <T : View> LayoutInflater.inflate(layout: Int, container: ViewGroup, bind: (T) -> Unit) {
    // The cast is unchecked: a layout whose root is not T fails only when bind uses it.
    @Suppress("UNCHECKED_CAST")
    val view = inflate(layout, container, false) as T
    // Bound before it is added, so the view is complete when it enters the container.
    bind(view)
    container.addView(view)
}

/**
 * Returns the menu after showing it. onSelected's result tells the menu whether the click was
 * handled.
 */
fun View.showPopupMenu(menu: Int, onSelected: (MenuItem?) -> Boolean) =
    PopupMenu(context, this).apply {
        inflate(menu)
        setOnMenuItemClickListener(onSelected)
        show()
    }

/** Every storage's namespaces with their keys and values. */
class StorageExporter {
    /**
     * One pair per storage: its name, and a map from each namespace to what getNamespace returns.
     */
    fun collect(): List<Pair<String, Any>> = Storages.storages.map { (name, storage) ->
        name to storage.getNamespaces().associateWith { storage.getNamespace(it) }
    }
}

/** Writes an export ({storage: {namespace: {key: value}}}) back into the storages. */
object StorageImporter {
    /**
     * The message lists only the top-level storage names. onConfirm runs only on OK.
     */
    fun confirmImport(activity: Activity, json: JSONObject, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Import")
            .setMessage("Overwrite the keys of ${json.keys().asSequence().joinToString()}?")
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun import(json: JSONObject) {
        for (name in json.keys()) {
            // Storage names unknown to Storages are skipped silently.
            val storage = Storages.storages[name] ?: continue
            // getJSONObject throws JSONException when a storage or namespace entry is not an
            // object.
            val namespaces = json.getJSONObject(name)
            for (namespace in namespaces.keys()) {
                val values = namespaces.getJSONObject(namespace)
                // Every value is stored as a string via optString, so numbers and booleans arrive
                // as text.
                storage.set(values.keys().asSequence().associateWith { values.optString(it) }, namespace)
            }
        }
    }
}

/** Picks a file with the system's picker; the fragment gets the result. */
object FilePicker {
    const val REQUEST_CODE = 0x0f1

    fun pickFile(activity: Activity, fragment: Fragment) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_CODE)
    }

    /**
     * True only for this picker's request with an OK result.
     */
    fun isFilePicked(requestCode: Int, resultCode: Int) = requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK

    /**
     * Throws when the result has no URI or the stream cannot be opened. The stream is closed after
     * reading.
     */
    fun readPickedFile(context: Context, data: Intent): String =
        context.contentResolver.openInputStream(data.data!!)!!.use { it.reader().readText() }
}
