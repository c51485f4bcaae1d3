/*
 * Every field is nullable with a default, so a settings object can be built with only the fields
 * that change.
 */
package config

import com.calletro.xray.core.LogLevel

/**
 * X-Ray's settings, as the settings screens change them and the X-Ray plug-in applies them. The
 * device log keeps every level until the settings say otherwise.
 */
data class Settings(
    var showNotification: Boolean? = false,
    var crashReporting: Boolean? = false,
    var shortcutEnabled: Boolean? = false,
    var adbLogLevel: LogLevelSetting? = LogLevelSetting(LogLevel.verbose),
    var memoryLogLevel: LogLevelSetting? = null,
    var fileLogLevel: LogLevelSetting? = null,
    var reactLogLevel: LogLevelSetting? = null,
    var reactNativeDebugLogging: Boolean? = false,
    var remoteLogToken: String? = null,
    var remoteLogUrl: String? = null,
    var remoteTargetUrl: String? = null,
    private var timingLogging: Boolean? = false,
) {
    /**
     * timingLogging is private, so it is read and written only through this getter and setter
     * pair.
     */
    fun getTimingLogging() = timingLogging

    fun setTimingLogging(value: Boolean?) {
        timingLogging = value
    }
}
