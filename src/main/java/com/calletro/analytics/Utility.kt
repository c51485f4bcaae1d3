/*
 * Builds the common parameters sent with analytics events: app version, build number, bundle id
 * and SDK versions are read once and cached, while the uuid, layout id and platform are read again
 * on every call and merged on top.
 */
package com.calletro.analytics

import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil

object Utility {
    const val UUID_KEY             = "uuid"
    const val LAYOUT_ID_KEY        = "layout_id"
    const val VERSION_KEY          = "version"
    const val BUILD_NUMBER_KEY     = "build_number"
    const val BUNDLE_ID_KEY        = "bundle_id"
    const val SDK_VERSION_KEY      = "sdk_version"
    const val QUICKBRICK_VERSION_KEY     = "quickbrick_version"
    const val ZAPP_PLATFORM        = "zapp_platform"

    /**
     * Computed on first access only, so later changes to these app properties are not reflected in
     * returned maps.
     */
    private val constantKeys by lazy {
        mapOf(
                VERSION_KEY          to OSUtil.getZappAppVersion(),
                BUILD_NUMBER_KEY     to "${OSUtil.getAppVersionCode(AppContext.get())}",
                BUNDLE_ID_KEY        to OSUtil.getBundleId(),
                SDK_VERSION_KEY      to AppData.getProperty("ZappSdkVersion"),
                QUICKBRICK_VERSION_KEY     to AppData.getProperty("quick_brick_version")
        )
    }

    @JvmStatic
    fun getGeneralParameters(): Map<String, String> {
        // Returns a new map each call. The non-null assertion throws if the session holds no
        // "platform" value.
        return constantKeys.plus(
                mapOf(UUID_KEY to UUIDUtil.getUUID(),
                        LAYOUT_ID_KEY to layoutId,
                        ZAPP_PLATFORM to SessionStorage.get("platform")!!
                )
        )
    }

    /**
     * A session value takes precedence, and the app property is used only when the session has
     * none.
     */
    private val layoutId
        get() = SessionStorage.get("rivers_configuration_id") ?: AppData.getProperty("riversConfigurationId")
}
