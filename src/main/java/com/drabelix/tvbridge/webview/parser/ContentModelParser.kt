/*
 * Turns the string given for content into a ContentModel, returning null for null or empty input.
 */
package com.drabelix.tvbridge.webview.parser

import com.google.gson.Gson
import com.drabelix.tvbridge.webview.model.ContentModel

object ContentModelParser {
    fun stringToJson(json: String?): ContentModel? {
        var contentJsonModel : ContentModel? = null
        if (json != null && json.isNotEmpty()) {
            // a plain url becomes the stream url, anything else is parsed as json
            if (json.startsWith("http://") || json.startsWith("https://")) {
                contentJsonModel = ContentModel()
                contentJsonModel.streamUrl = json
            } else {
                contentJsonModel = Gson().fromJson(json, ContentModel::class.java)
            }
        }
        return contentJsonModel
    }
}
