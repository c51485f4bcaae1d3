/*
 * Three strategies, BANDWIDTH, QUALITY and PERFORMANCE; no behaviour is attached here.
 */
package com.drabelix.player.base

enum class AbrStrategy {
    BANDWIDTH,
    QUALITY,
    PERFORMANCE
}
