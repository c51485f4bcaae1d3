/*
 * Image view that starts its drawable's frame animation as soon as any of its three constructors
 * runs.
 */
package com.calletro.ui.views

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class AnimatedImageView : AppCompatImageView {
    constructor(context: Context) : super(context) {
        startDrawableAnimation()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        startDrawableAnimation()
    }

    constructor(context: Context, attrs: AttributeSet, defaultStyle: Int) : super(
        context,
        attrs,
        defaultStyle
    ) {
        startDrawableAnimation()
    }

    /**
     * Only an AnimationDrawable already set when the view is constructed is started; any other
     * drawable is skipped by the safe cast.
     */
    private fun startDrawableAnimation() {
        (drawable as? AnimationDrawable)?.start()
    }
}
