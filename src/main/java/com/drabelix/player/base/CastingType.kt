/*
 * Three casting kinds, NONE, BACKGROUND and CHROMECAST, with no behaviour here.
 */
package com.drabelix.player.base

enum class CastingType {
    NONE,
    BACKGROUND,
    CHROMECAST
}
