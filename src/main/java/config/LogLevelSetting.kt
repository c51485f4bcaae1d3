package config

import com.calletro.xray.core.LogLevel

/** A sink's lowest level; no level switches the sink off. */
data class LogLevelSetting(val level: LogLevel? = null)
