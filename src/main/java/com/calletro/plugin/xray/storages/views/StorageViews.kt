/*
 * Shows a storage's name with its namespaces joined by commas, such as "prefs: a, b". The export
 * button hands IImportExport a producer of {name: {namespace: contents}}, built only when invoked,
 * so it reads the storage as it is then rather than at bind time.
 */
package com.calletro.plugin.xray.storages.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.calletro.storage.api.IStorage
import xray.R

interface IImportExport {
    fun askExport(exporter: () -> Map<String, Any>)
}

/** One storage: its name and namespaces, and an export of it. */
class StorageView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun bind(name: String, storage: IStorage, importExport: IImportExport) {
        findViewById<TextView>(R.id.lbl_storage_name).text = "$name: ${storage.getNamespaces().joinToString()}"
        findViewById<TextView>(R.id.btn_export_storage).setOnClickListener {
            importExport.askExport { mapOf(name to storage.getNamespaces().associateWith { storage.getNamespace(it) }) }
        }
    }
}
