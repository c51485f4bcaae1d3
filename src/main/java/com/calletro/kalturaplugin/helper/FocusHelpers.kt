/*
 * Builds two-state drawables for views that gain and lose focus. Each helper fills a
 * StateListDrawable with a focused entry and a catch-all entry, and tinted loads and colours the
 * drawable for each entry.
 */
package com.calletro.kalturaplugin.helper

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

private val focusedState = intArrayOf(android.R.attr.state_focused)

/**
 * Shows the icon, tinted with one colour while the view has focus and with another without it.
 */
fun setFocusableIcon(iconView: ImageView, context: Context, idUnfocused: Int, idFocused: Int, idNotFocusedColor: Int) {
    iconView.setImageDrawable(StateListDrawable().apply {
        // The focused entry must come first, because a StateListDrawable uses the first entry that
        // matches and the empty set matches every state.
        addState(focusedState, tinted(context, idUnfocused, idFocused))
        addState(intArrayOf(), tinted(context, idUnfocused, idNotFocusedColor))
    })
}

/**
 * Gives the view one background while it has focus and another without it, each in its colour.
 */
fun setFocusableBg(view: View, context: Context, idUnfocusedBg: Int, idFocusedBg: Int,
                   idFocusedColorCircle: Int, idNotFocusedColorCircle: Int) {
    view.background = StateListDrawable().apply {
        addState(focusedState, tinted(context, idFocusedBg, idFocusedColorCircle))
        addState(intArrayOf(), tinted(context, idUnfocusedBg, idNotFocusedColorCircle))
    }
}

/**
 * mutate gives the drawable its own state, so this tint does not spread to other uses of the same
 * resource.
 */
private fun tinted(context: Context, drawable: Int, color: Int): Drawable =
    ContextCompat.getDrawable(context, drawable)!!.mutate().apply { setTint(ContextCompat.getColor(context, color)) }
