/*
 * Four network states of a media element, with no transitions defined here.
 */
package com.drabelix.player.base

enum class NetworkState {
    NETWORK_EMPTY,
    NETWORK_IDLE,
    NETWORK_LOADING,
    NETWORK_NO_SOURCE
}
