/*
 * The choices are none, all, or only the last skipped advertisement.
 */
package com.drabelix.player.base

/**
 * Which of the skipped, unplayed advertisements a seek has to play first.
 */
enum class AdvertisementSelection {
    NONE,
    ALL,
    LAST
}
