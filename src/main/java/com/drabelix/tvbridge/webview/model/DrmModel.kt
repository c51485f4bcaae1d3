/*
 * DRM settings read by Gson; each field stays null when its key is absent, and the drmCustomData
 * object fills keyRequestProperties as string pairs.
 */
package com.drabelix.tvbridge.webview.model

import com.google.gson.annotations.SerializedName

class DrmModel {
    @SerializedName("drmSchemeUuid")
    var drmSchemeUuid : String? = null
    @SerializedName("drmLicenseUrl")
    var drmLicenseUrl : String? = null
    @SerializedName("multiSessionEnabled")
    var multiSessionEnabled : Boolean? = null
    @SerializedName("overrideDrmCallback")
    var overrideDrmCallback : Boolean? = null
    @SerializedName("drmCustomData")
    var keyRequestProperties : Map<String, String>? = null
}
