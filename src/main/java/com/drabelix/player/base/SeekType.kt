/*
 * Four reference points, ranging from the current time to UTC and timeshift.
 */
package com.drabelix.player.base

/**
 * What a seek position is measured against.
 */
enum class SeekType {
    CURRENT_TIME,
    CONTENT_TIME,
    UTC,
    TIMESHIFT
}
