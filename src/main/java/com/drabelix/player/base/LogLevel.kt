/*
 * Ordinals grow with verbosity, from ERROR at 0 to DEBUG at 3.
 */
package com.drabelix.player.base

/**
 * Ordered from the least to the most verbose, so a listener registered at a level receives every
 * message at or below it.
 */
enum class LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
