/*
 * Gson models for activating by PIN: an ActivationBody wraps the request under "activation", and
 * the answer brings back a token and a url, either of which may be missing.
 */
package model

import com.google.gson.annotations.SerializedName

/** A remote logging bucket's activation by PIN, and what the provisioning server answers. */
data class AppInfo(
    @SerializedName("package_name") val packageName: String?,
    @SerializedName("version") val version: String?,
    @SerializedName("build") val build: String?,
)

data class ActivationRequest(
    @SerializedName("version_id") val versionId: String?,
    @SerializedName("app_info") val appInfo: AppInfo,
    @SerializedName("pin_code") val pinCode: String,
)

/**
 * Written as {"activation":{"version_id":…,"app_info":{…},"pin_code":…}}.
 */
data class ActivationBody(@SerializedName("activation") val activation: ActivationRequest)

data class ActivationResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("url") val url: String?,
)
