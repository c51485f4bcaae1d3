/*
 * Lists every registered storage as a StorageView and offers a popup menu to export all storages
 * or import one JSON file. Exports, both the full export and those triggered from a StorageView,
 * go through askExport, since this fragment is passed to each view as its IImportExport handler.
 * askExport asks for a format and a target, and calls the exporter only when a target button is
 * pressed. Import is split in two: importData starts FilePicker with this fragment, and
 * onActivityResult parses the returned file and asks for confirmation before StorageImporter runs.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.calletro.plugin.xray.storages.helpers.Share
import com.calletro.plugin.xray.storages.views.IImportExport
import com.calletro.plugin.xray.storages.views.StorageView
import com.calletro.storage.api.Storages

import helpers.FilePicker
import helpers.StorageExporter
import helpers.StorageImporter
import helpers.inflate
import helpers.showPopupMenu

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

import java.util.concurrent.atomic.AtomicInteger

import core.R as CoreR
import xray.R

class StoragesFragment : Fragment(), IImportExport {

    companion object {

        fun create(): StoragesFragment = StoragesFragment()

        @JvmStatic
        fun newInstance() = create()
    }

    // region Sharing

    override
    fun askExport(exporter: () -> Map<String, Any>) {

        val activity = requireActivity()
        // Holds the chosen format between the radio-list callback and the button callback; it
        // starts at 0 to match the initially checked item.
        val shareType = AtomicInteger(0)
        // One listener serves both the file button and the clipboard button and tells them apart
        // by which; Cancel has no listener, so it exports nothing.
        val itmCallback =
            DialogInterface.OnClickListener { dialog, which ->

                val data = exporter()

                // The first share type is formatted JSON, the second compact JSON.
                val json = if (shareType.get() == 0) Share.getGson().toJson(data) else Gson().toJson(data)

                // the positive button saves to a file, the negative one copies to the clipboard
                when (-1) {

                    // The constant -1 equals DialogInterface.BUTTON_POSITIVE, so only the file
                    // button saves to a file; the negative button (-2) falls to the clipboard
                    // branch.
                    which -> Share.saveToFile(activity, json)
                    else -> Share.copyToClipboard(activity, json)
                }
            }

        AlertDialog.Builder(activity)
            .setTitle(getString(R.string.xray_dlg_title_share))
            .setPositiveButton(R.string.xray_btn_share_target_file, itmCallback)
            .setNegativeButton(R.string.xray_btn_share_target_clipboard, itmCallback)
            .setNeutralButton(android.R.string.cancel, null)
            .setSingleChoiceItems(CoreR.array.xray_share_events_type, 0) { _, which -> shareType.set(which) }
            .show()
    }

    // endregion

    // region Imports/Exports

    fun onSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_export -> exportData()
            R.id.action_import -> importData()
        }
        // Reports the click as handled for any item, including null or unknown ids.
        return true
    }

    fun exportData() =
        askExport { StorageExporter().collect().toMap() }

    fun importData() {
        val activity = requireActivity()
        // Passing the fragment routes the picker's result to onActivityResult below.
        FilePicker.pickFile(activity, this)
    }

    // endregion

    // region Lifecycle

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val layout: View = inflater.inflate(R.layout.xray_fragment_storages, container, false)

        layout.setTag(R.id.fragment_title_tag, "Storages")
        // Each storage entry is inflated into the container and bound with this fragment as its
        // export handler.
        layout.findViewById<LinearLayout>(R.id.cnt_storages)?.also { container ->
            Storages.storages.forEach { (name, storage) ->
                inflater.inflate<StorageView>(R.layout.xray_view_storage_container, container) {
                    it.bind(name, storage, this@StoragesFragment)
                }
            }
        }

        layout.findViewById<ImageButton>(R.id.btn_actions)?.setOnClickListener {
            it.showPopupMenu(R.menu.xray_menu_storages_actions, this::onSelected)
        }

        return layout
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results not recognised by FilePicker as a picked file are ignored.
        if (FilePicker.isFilePicked(requestCode, resultCode)) {
            val context = requireContext()
            // If the file is not valid JSON, the method returns without importing or showing
            // anything.
            val json = try {
                JSONObject(FilePicker.readPickedFile(context, data!!))
            } catch (e: JSONException) {
                return
            }
            val activity = requireActivity()
            // The import runs only from the confirmation callback, so declining leaves the
            // storages unchanged.
            StorageImporter.confirmImport(activity, json) { StorageImporter.`import`(json) }
        }
    }

    // endregion
}
