package com.drabelix.player.base

import android.view.MotionEvent

/**
 * Implement this interface to enable external approach to touch delegation in your controls.
 *
 * See also [ViewGroup.findPlayerGesturesTarget]
 */
public interface PlayerGesturesTarget {
	/**
	 * Delegate the motion event to this view.
	 *
	 * Here comes the gotcha here, you should do this right after, or estimating, the first touch,
	 * or a complex user actions will not be detected properly and the user will have a set of
	 * independent short actions rather than his long "double press + slide to the left + release"
	 * get tracked correctly.
	 *
	 * If you would just treat first tap and then re-delegate touches as usually, your target
	 * won't see the "double press" gesture, since Android does not send touch events to
	 * other view groups until the multiple tap gesture is canceled.
	 *
	 * So you have to treat events before they are sent to your receiver, which does mean you
	 * have to uniquely identify the first taps. Assume you have a set of player controls that are
	 * supposed to show a timeline or change volume on slide, while all the surface must be
	 * interactive to handle taps, holds, swipes and other gestures. You just gotta detect slide
	 * by cumulative delta and delegate the rest of the motion events to the view that would handle
	 * slide rather than to your target directly.
	 *
	 * This approach lets your player controls not to care about gestures on the surface
	 * rather than the only one occurred on the area the controls are. The receiver has only to
	 * determine and handle gesture and the only thing to expect is that it won't receive the
	 * gesture event until the "identification" is complete.
	 *
	 * Returns value returned by onTouchEvent of the target view.
	 */
	public fun onDelegatedTouchEvent(event: MotionEvent): Boolean
}
