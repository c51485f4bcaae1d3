/*
 * Stand-in for the Youbora lib6 SDK (NPAW), an analytics service that no registry serves: its log,
 * which hands each message at or above the debug level to the registered loggers.
 */
package com.npaw.youbora.lib6

import java.util.concurrent.CopyOnWriteArrayList

object YouboraLog {
    enum class Level(val level: Int) { SILENT(6), ERROR(5), WARNING(4), NOTICE(3), DEBUG(2), VERBOSE(1) }

    interface YouboraLogger {
        fun logYouboraMessage(message: String, logLevel: Level)
    }

    private val loggers = CopyOnWriteArrayList<YouboraLogger>()
    private var debugLevel = Level.ERROR

    fun setDebugLevel(level: Level) {
        debugLevel = level
    }

    fun addLogger(logger: YouboraLogger) {
        loggers.add(logger)
    }

    fun notice(message: String) {
        if (Level.NOTICE.level >= debugLevel.level) loggers.forEach { it.logYouboraMessage(message, Level.NOTICE) }
    }
}
