package com.drabelix.player.base

import android.view.View

/**
 * A [PlayerSurface] receives information about the containing view, such as
 * gestures target and ad obstructions.
 */
public interface PlayerSurface {
    /**
     * The views of the containing view that overlay the player and obstruct advertisements.
     */
    public var adObstructions: List<View>

    /**
     * The gestures target found in the containing view, if any.
     */
    public var gesturesTarget: PlayerGesturesTarget?
}
