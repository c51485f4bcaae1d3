/*
 * A Gson model whose fields are all nullable strings, written under the snake_case names from
 * their SerializedName annotations, with a Builder that fills one instance field by field.
 */
package tracking.audience.event.model

import com.google.gson.annotations.SerializedName

/** One audience event about the app and the device, as the tracker takes it. */
class AudienceEvent {
    /**
     * Gson reads and writes these JSON names rather than the Kotlin names; with Gson's default
     * settings, a null field is left out of the output.
     */
    @SerializedName("event_name") var eventName: String? = null
    @SerializedName("event_id") var eventId: String? = null
    @SerializedName("timestamp") var timestamp: String? = null
    @SerializedName("account_id") var accountId: String? = null
    @SerializedName("zapp_version_id") var zappVersionId: String? = null
    @SerializedName("app_family_id") var appFamilyId: String? = null
    @SerializedName("bundle_identifier") var bundleIdentifier: String? = null
    @SerializedName("app_version") var appVersion: String? = null
    @SerializedName("sdk_version") var sdkVersion: String? = null
    @SerializedName("device_type") var deviceType: String? = null
    @SerializedName("os_version") var osVersion: String? = null
    @SerializedName("device_model") var deviceModel: String? = null
    @SerializedName("platform") var platform: String? = null
    @SerializedName("device_id") var deviceId: String? = null

    /**
     * Each setter returns the builder for chaining and overwrites the field when called again;
     * fields that are never set stay null.
     */
    class Builder {
        private val event = AudienceEvent()

        fun eventName(value: String?) = apply { event.eventName = value }
        fun eventId(value: String?) = apply { event.eventId = value }
        fun timestamp(value: String?) = apply { event.timestamp = value }
        fun accountId(value: String?) = apply { event.accountId = value }
        fun zappVersionId(value: String?) = apply { event.zappVersionId = value }
        fun appFamilyId(value: String?) = apply { event.appFamilyId = value }
        fun bundleIdentifier(value: String?) = apply { event.bundleIdentifier = value }
        fun appVersion(value: String?) = apply { event.appVersion = value }
        fun sdkVersion(value: String?) = apply { event.sdkVersion = value }
        fun deviceType(value: String?) = apply { event.deviceType = value }
        fun osVersion(value: String?) = apply { event.osVersion = value }
        fun deviceModel(value: String?) = apply { event.deviceModel = value }
        fun platform(value: String?) = apply { event.platform = value }
        fun deviceId(value: String?) = apply { event.deviceId = value }
        /**
         * Returns the same instance every time, so setters called after build still change the
         * event already returned.
         */
        fun build() = event
    }
}
