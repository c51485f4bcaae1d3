/*
 * Builds a floating debug panel in the top-right corner of the React root view's parent that shows
 * the Profiler's timers and counters as text. create is the only way to build it: it sets frame
 * layout params and adds the view, and attaching registers the view with Profiler as its overlay,
 * while detaching clears that registration. refresh rebuilds the whole text from a Profiler
 * snapshot. release removes the view, which detaches it. On TV the widget container starts visible
 * and the toggle and reset buttons are hidden; elsewhere the container starts hidden and the
 * toggle button shows or hides it.
 */
package com.calletro.ui.quickbrick.profiling

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.calletro.ui.R
import com.calletro.util.OSUtil
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import profiler.Profiler

class PerformanceOverlayView private constructor(context: ReactContext) : LinearLayout(context) {

    companion object {
        @JvmStatic
        fun create(reactContext: ReactContext, reactRootView: ReactRootView) : PerformanceOverlayView {
            val v = PerformanceOverlayView(reactContext)
            // The root view must already be inside a ViewGroup; a null parent makes the cast below
            // throw.
            v.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT)
            (reactRootView.parent as ViewGroup).addView(v)

            return v
        }
    }

    private lateinit var countersView: TextView

    init {
        val isTV = OSUtil.isTv()

        this.orientation = VERTICAL
        this.isFocusable = !isTV

        inflate(context, R.layout.view_performance_overlay, this)
        val cntWidgets = findViewById<ViewGroup>(R.id.cnt_widgets)
        cntWidgets.visibility = when(isTV) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        val btnToggle = findViewById<View>(R.id.btn_toggle)
        if (isTV) {
            btnToggle.visibility = View.GONE
        }
        else {
            btnToggle.setOnClickListener { v ->
                cntWidgets.visibility = when(cntWidgets.visibility) {
                    View.VISIBLE -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }

        // The embedded React Native FPS view also pushes its own timers and counters into Profiler
        // while it is attached.
        val cntRNFPS = ReactPerformanceOverlay.create(context)
        cntRNFPS.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cntRNFPS.setBackgroundColor(resources.getColor(android.R.color.transparent))
        cntWidgets.findViewById<FrameLayout>(R.id.cnt_rn_fps).addView(cntRNFPS)

        val btnReset = cntWidgets.findViewById<View>(R.id.btn_reset)
        if (isTV) {
            btnReset.visibility = View.GONE
        }
        else {
            btnReset.setOnClickListener {
                Profiler.reset()
            }
        }

        // Set in init; lateinit only needs assignment before use in refresh().
        countersView = cntWidgets.findViewById(R.id.lbl_counters)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        Profiler.setOverlay(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        Profiler.setOverlay(null)
    }

    fun refresh() {
        val sb = StringBuilder()

        // The text is built inside the callback and assigned after the call, so this relies on
        // snapshot running the callback before it returns. The output looks like
        // "---Timers---\n[group]\nname: value\n" followed by the same pattern for counters.
        Profiler.snapshot { state ->
            val timers = state.timers
            sb.append("---Timers---\n")
            timers.forEach { gT ->
                sb.append("[${gT.key}]\n")
                gT.value.forEach { t ->
                    sb.append("${t.key}: ${t.value}\n")
                }
            }

            sb.append("---Counters---\n")
            val counters = state.counters
            counters.forEach { gC ->
                sb.append("[${gC.key}]\n")
                gC.value.forEach { c->
                    sb.append("${c.key}: ${c.value}\n")
                }
            }
        }

        // Setting text touches the view, so refresh has to run on the UI thread.
        countersView.text = sb
    }

    fun release() {
        // Removing the view fires onDetachedFromWindow, which unregisters the overlay; a second
        // call fails because the parent is then null.
        val parent = (this.parent as ViewGroup)
        parent.removeView(this)
    }


}
