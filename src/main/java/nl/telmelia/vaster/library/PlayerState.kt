/*
 * Playback states that the ads player reports inside PlayerProgressState.
 */
package nl.telmelia.vaster.library

/**
 * Playback state of the ads player.
 */
enum class PlayerState {
    IDLE,
    READY,
    BUFFERING,
    ENDED
}
