/*
 * Three preload settings, NONE, METADATA and AUTO, with no behaviour here.
 */
package com.drabelix.player.base

enum class PreloadMode {
    NONE,
    METADATA,
    AUTO
}
