/*
 * Tracks views across named groups, polling their fully visible window rects once a second on the
 * main looper while any group is non-empty. Each tick checks each distinct view once and then
 * calls notify per group with only that group's changed views. A view in two groups is therefore
 * reported to both. A detach is reported at once as a null rect.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker.Companion.TAG
import com.calletro.util.APLogger

abstract class ViewTracker : View.OnAttachStateChangeListener {
    private val viewGroups = mutableMapOf<String, MutableSet<View>>()
    private val viewRects = mutableMapOf<View, Rect?>()
    private val handler = Handler(Looper.getMainLooper())

    abstract fun notify(group: String, updatedRects: Map<View, Rect?>)

    @Synchronized
    private fun update() {
        val rect = Rect()

        // The one rect is scratch space reused for every view, which is why updateView stores a
        // copy.
        val changedViews = viewGroups.values.flatten().toSet().filter { updateView(it, rect) }.toSet()

        viewGroups.forEach { entry ->
            entry.value
                .filter { it in changedViews }
                .associateWith { viewRects[it] }
                .run {
                    if (isNotEmpty()) {
                        notify(entry.key, this)
                    }
                }
        }

        // Reposts itself; stopUpdates clears this pending call when the last group empties.
        handler.postDelayed(::update, 1000L)
    }

    /**
     * Returns true only when the view's onscreen state or its rect changed, and updates viewRects
     * to match.
     */
    private fun updateView(view: View, rect: Rect): Boolean {
        val currentRect = viewRects[view]

        if (getTrackedRect(view, rect)) {
            if (currentRect == rect) return false

            if (currentRect == null) {
                APLogger.debug(TAG, "View $view is now onscreen")
            } else {
                APLogger.verbose(TAG, "View $view has changed position from $currentRect to $rect")
            }

            viewRects[view] = Rect(rect)

            return true
        } else {
            if (currentRect == null) return false

            APLogger.debug(TAG, "View $view is now offscreen")

            viewRects[view] = null

            return true
        }
    }

    @Synchronized
    fun add(view: View, group: String) {
        // Polling starts only on the change from no groups to one, so later adds do not post a
        // second loop.
        val shouldStart = viewGroups.isEmpty()

        viewGroups
            .getOrPut(group, { mutableSetOf() })
            .apply { if (add(view)) view.addOnAttachStateChangeListener(this@ViewTracker) }

        if (shouldStart) {
            startUpdates()
        }
    }

    @Synchronized
    override fun onViewAttachedToWindow(v: View) {
        updateView(v, Rect())
    }

    @Synchronized
    override fun onViewDetachedFromWindow(view: View) {
        // Only a view last seen onscreen yields a null report, which goes to each group that holds
        // it.
        if (viewRects.remove(view) != null) {
            APLogger.debug(TAG, "View $view is now detached from window")
            viewGroups.filterValues { view in it }.keys.forEach { notify(it, mapOf(view to null)) }
        }
    }

    @Synchronized
    fun remove(view: View, group: String) {
        viewGroups[group]?.apply {
            // An empty group's key is dropped, so that viewGroups.isEmpty() means nothing is
            // tracked.
            if (remove(view) && isEmpty()) viewGroups.remove(group)
        }

        viewRects.remove(view)

        view.removeOnAttachStateChangeListener(this)

        if (viewGroups.isEmpty()) {
            stopUpdates()
        }
    }

    private fun startUpdates() = handler.post(::update)

    private fun stopUpdates() = handler.removeCallbacksAndMessages(null)

    companion object {
        // The view counts as tracked only when it is attached and fully visible;
        // the rect is then set to its bounds in window coordinates
        fun getTrackedRect(view: View, rect: Rect) = view.isAttachedToWindow &&
                view.getGlobalVisibleRect(rect) &&
                rect.width() == view.width && rect.height() == view.height &&
                IntArray(2).also { view.getLocationInWindow(it) }.let {
                    // getGlobalVisibleRect only decides visibility here; the rect is then replaced
                    // with window coordinates, so a view at (10, 200) sized 100 by 50 gives (10,
                    // 200, 110, 250).
                    rect.set(it[0], it[1], it[0] + view.width, it[1] + view.height)
                    true
                }
    }
}
