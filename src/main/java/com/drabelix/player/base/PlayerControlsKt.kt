@file:JvmName("PlayerControlsKt")

package com.drabelix.player.base

import android.view.View
import android.view.ViewGroup
import androidx.core.view.get

private fun attachPlayerTo(player: PlayerBase, child: View) {
	// Recursion stops at the first PlayerControls, so nested controls inside it are left for that
	// control to reach.
	if (child is PlayerControls) {
		child.player = player
	} else if (child is ViewGroup) {
		for (i in 0 until child.childCount) {
			attachPlayerTo(player, child[i])
		}
	}
}

/**
 * Attach [player] to the children of this ViewGroup.
 * If any child except [except] implements [PlayerControls], it will be notified.
 * Otherwise, links will be propagated transitively.
 *
 * This is a good way to let encapsulated player controls to manage
 * the player themselves, so that in your UI you can handle only gestures and layout.
 *
 * See also [detachPlayerFromChildren]
 */
@Suppress("unused")
public fun ViewGroup.attachPlayerToChildren(player: PlayerBase, except: View? = null) {
	for (i in 0 until childCount) {
		val child = get(i)
		// The exclusion applies only to direct children; a matching view deeper in the tree is
		// still attached.
		if (child != except) {
			attachPlayerTo(player, child)
		}
	}
}

private fun detachPlayerFrom(child: View) {
	// Mirrors attachPlayerTo, so the same views that got the player are the ones cleared.
	if (child is PlayerControls) {
		child.player = null
	} else if (child is ViewGroup) {
		for (i in 0 until child.childCount) {
			detachPlayerFrom(child[i])
		}
	}
}

/**
 * Detach player from the children of this ViewGroup.
 * If any child implements [PlayerControls], it will be notified.
 * Otherwise, links will be propagated transitively.
 *
 * This is a good way to let encapsulated player controls to manage
 * the player themselves, so that in your UI you can handle only gestures and layout.
 *
 * See also [attachPlayerToChildren]
 */
@Suppress("unused")
public fun ViewGroup.detachPlayerFromChildren() {
	// Has no except parameter, so a child skipped on attach still has its player set to null here.
	for (i in 0 until childCount) {
		detachPlayerFrom(get(i))
	}
}
