package nl.telmelia.vaster.library

/**
 * Where the ads player is: times in milliseconds, and the share of the player view on screen in
 * percent, or -1 when that is not measured.
 */
class PlayerProgressState(
    val playerState: PlayerState,
    val position: Long,
    val duration: Long,
    val percentVisible: Int = -1
)
