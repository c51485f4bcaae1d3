/*
 * Three levels of restriction, from free seeking, to no forward seeking, to no seeking at all.
 */
package com.drabelix.player.base

enum class SeekingRestriction {
    UNRESTRICTED,
    NO_FORWARD,
    NO_SEEKING
}
