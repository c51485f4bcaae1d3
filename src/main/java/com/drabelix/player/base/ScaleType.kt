/*
 * Three ways to size video inside its view: FIT, ZOOM and STRETCH.
 */
package com.drabelix.player.base

enum class ScaleType {
    FIT,
    ZOOM,
    STRETCH
}
