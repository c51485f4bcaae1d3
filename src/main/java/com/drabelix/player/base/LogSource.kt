/*
 * Every call goes through log, which checks PlayerLog.isEnabled before creating a LogMessage, so
 * disabled levels build nothing.
 */
package com.drabelix.player.base

/**
 * A [Logger] tagged with a library name and version, routing every message to [PlayerLog].
 */
class LogSource(val packageName: String, val version: String) : Logger {
    override fun log(level: LogLevel, message: String, t: Throwable?) {
        if (PlayerLog.isEnabled(level)) {
            PlayerLog.log(LogMessage(level, packageName, version, message, t))
        }
    }

    /**
     * The d, i, w and e shorthands each fix the level and default the throwable to null.
     */
    fun d(message: String, t: Throwable? = null) = log(LogLevel.DEBUG, message, t)

    fun i(message: String, t: Throwable? = null) = log(LogLevel.INFO, message, t)

    fun w(message: String, t: Throwable? = null) = log(LogLevel.WARNING, message, t)

    fun e(message: String, t: Throwable? = null) = log(LogLevel.ERROR, message, t)
}
