package com.drabelix.player.base

/**
 * Implement this to enable auto connection to the [player] in all the children views
 * of the ViewGroup that is used to initialize player. Has no effect if no such connection
 * is configured, but transitively implemented.
 *
 * See [ViewGroup.attachPlayerToChildren]
 */
public interface PlayerControls {
	/**
	 * Set to a player on attach and back to null on detach; implementations must accept both.
	 */
	public var player: PlayerBase?
}
