/*
 * Describes what to play; Gson maps the JSON keys named in the annotations, with drmConfig
 * becoming drmModel.
 */
package com.drabelix.tvbridge.webview.model

import com.google.gson.annotations.SerializedName

class ContentModel {
    @SerializedName("streamUrl")
    var streamUrl: String? = null

    @SerializedName("streamType")
    var streamType: String? = null

    @SerializedName("drmConfig")
    var drmModel: DrmModel? = null
}
