@file:JvmName("PlayerGesturesTargetKt")

package com.drabelix.player.base

import android.view.View
import android.view.ViewGroup

/**
 * Find closest [PlayerGesturesTarget] child except given [except] child.
 *
 * Sometimes a player control itself can be the best place to delegate gestures to,
 * like in case if the control occupies largest space, as it occurs with encapsulated
 * player controls.
 *
 * See [PlayerGesturesTarget] for detailed info.
 */
public fun ViewGroup.findPlayerGesturesTarget(except: View? = null): PlayerGesturesTarget? {
	for (i in 0 until childCount) {
		val it = getChildAt(i)
		// The excluded view is checked only at this level; the recursive call below passes no
		// exception.
		if (it != except) {
			// Depth-first: the first matching child in index order wins, before any later siblings
			// are looked at.
			if (it is PlayerGesturesTarget) {
				return it
			}
			if (it is ViewGroup) {
				val target = it.findPlayerGesturesTarget()
				if (target != null) {
					return target
				}
			}
		}
	}
	return null
}
