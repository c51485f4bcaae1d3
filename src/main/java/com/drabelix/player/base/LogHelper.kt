/*
 * Turns each call into one Logger.log call with a fixed LogLevel of DEBUG, ERROR, INFO or WARNING.
 * The plain variants pass null as the throwable. The WithThrowable variants pass the caller's
 * throwable, which may itself be null. The log-prefixed methods add no behaviour of their own:
 * each one calls its unprefixed counterpart, so both names always produce the same Logger.log
 * call.
 */
package com.drabelix.player.base

object LogHelper {
    @JvmStatic
    fun debug(logger: Logger, message: String) {
        logger.log(LogLevel.DEBUG, message, null)
    }

    @JvmStatic
    fun debugWithThrowable(logger: Logger, message: String, e: Throwable?) {
        logger.log(LogLevel.DEBUG, message, e)
    }

    @JvmStatic
    fun error(logger: Logger, message: String) {
        logger.log(LogLevel.ERROR, message, null)
    }

    @JvmStatic
    fun errorWithThrowable(logger: Logger, message: String, e: Throwable?) {
        logger.log(LogLevel.ERROR, message, e)
    }

    @JvmStatic
    fun info(logger: Logger, message: String) {
        logger.log(LogLevel.INFO, message, null)
    }

    @JvmStatic
    fun infoWithThrowable(logger: Logger, message: String, e: Throwable?) {
        logger.log(LogLevel.INFO, message, e)
    }

    @JvmStatic
    fun warning(logger: Logger, message: String) {
        logger.log(LogLevel.WARNING, message, null)
    }

    @JvmStatic
    fun warningWithThrowable(logger: Logger, message: String, e: Throwable?) {
        logger.log(LogLevel.WARNING, message, e)
    }

    /**
     * This and the other log-prefixed methods only delegate, so any change to what reaches the
     * Logger belongs in the unprefixed method.
     */
    @JvmStatic
    fun logDebug(logger: Logger, message: String) {
        debug(logger, message)
    }

    @JvmStatic
    fun logDebugWithThrowable(logger: Logger, message: String, e: Throwable?) {
        debugWithThrowable(logger, message, e)
    }

    @JvmStatic
    fun logError(logger: Logger, message: String) {
        error(logger, message)
    }

    @JvmStatic
    fun logErrorWithThrowable(logger: Logger, message: String, e: Throwable?) {
        errorWithThrowable(logger, message, e)
    }

    @JvmStatic
    fun logInfo(logger: Logger, message: String) {
        info(logger, message)
    }

    @JvmStatic
    fun logInfoWithThrowable(logger: Logger, message: String, e: Throwable?) {
        infoWithThrowable(logger, message, e)
    }

    @JvmStatic
    fun logWarning(logger: Logger, message: String) {
        warning(logger, message)
    }

    @JvmStatic
    fun logWarningWithThrowable(logger: Logger, message: String, e: Throwable?) {
        warningWithThrowable(logger, message, e)
    }
}
