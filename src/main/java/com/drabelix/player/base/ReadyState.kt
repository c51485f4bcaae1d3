/*
 * Ordinals rise with the amount of data, so HAVE_FUTURE_DATA (3) ranks above HAVE_METADATA (1).
 */
package com.drabelix.player.base

/**
 * How much media is available at the current position, in the order HTML5 media elements use;
 * later constants mean more data.
 */
enum class ReadyState {
    HAVE_NOTHING,
    HAVE_METADATA,
    HAVE_CURRENT_DATA,
    HAVE_FUTURE_DATA,
    HAVE_ENOUGH_DATA
}
