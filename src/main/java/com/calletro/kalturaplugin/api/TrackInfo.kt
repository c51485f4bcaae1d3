/*
 * Describes one media track for Gson under the @SerializedName keys; only id is non-null.
 */
package com.calletro.kalturaplugin.api

import com.google.gson.annotations.SerializedName

data class TrackInfo(
    @SerializedName("id") var id: String,
    @SerializedName("title") var title: String?,
    @SerializedName("language") val language: String?,
    @SerializedName("type") val type:String?
)
