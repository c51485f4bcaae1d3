/*
 * Three thumbnail layouts, GRID, VERTICAL and HORIZONTAL, with no behaviour attached.
 */
package com.drabelix.player.base

enum class SourceThumbnailOrientation {
    GRID,
    VERTICAL,
    HORIZONTAL
}
