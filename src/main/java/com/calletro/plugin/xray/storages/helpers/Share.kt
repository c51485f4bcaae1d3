/*
 * Shares storage JSON by copying it to the clipboard or saving it to a file, showing a toast after
 * each. It also provides a lazily built Gson that pretty-prints and leaves HTML characters
 * unescaped.
 */
package com.calletro.plugin.xray.storages.helpers

import android.content.Context
import android.widget.Toast
import clipboard.ClipboardHelper
import files.FileUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date

object Share {
    /**
     * Built on the first `getGson` call and reused afterwards.
     */
    private val gsonLazy = lazy {
        GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create()
    }

    fun copyToClipboard(context: Context, json: String) {
        ClipboardHelper.copy(context, json, "storages")
        Toast.makeText(context, "Data was copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    fun saveToFile(context: Context, json: String) {
        // The name ends in the current epoch milliseconds, so each save gets a new file name.
        val path = FileUtil.saveFile(context, json, "storages_${Date().time}.json", "application/json")
        Toast.makeText(context, "File was saved to $path", Toast.LENGTH_LONG).show()
    }

    fun getGson(): Gson {
        return gsonLazy.value
    }

}
