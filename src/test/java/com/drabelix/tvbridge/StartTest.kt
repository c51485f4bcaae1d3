/*
 * Starts the app as the launcher does and dumps the visible view tree as indented text. It checks
 * the focused URL editor and immersive mode, then opens the portal and checks that the web view
 * replaced the editor. A second test checks that an activity created outside its task's root
 * finishes at once.
 */
package com.drabelix.tvbridge

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.drabelix.tvbridge.webview.view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the launcher does, prints what the screen holds, goes to the configured portal
 * and prints the screen again: the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest : PortalTestBase() {
    /**
     * Lists only visible views, two spaces deeper per level. A hidden group leaves out its whole
     * subtree.
     */
    private fun describe(view: View, indent: String = ""): String = buildString {
        if (view.visibility != View.VISIBLE) return@buildString
        append(indent).append(view.javaClass.simpleName)
        // Views without an id are listed by class name alone.
        if (view.id != View.NO_ID) append(" #").append(view.resources.getResourceEntryName(view.id))
        if (view is TextView) append(" \"").append(view.text).append('"')
        // Shows the shadow's last loaded URL, which is the page the web view holds.
        if (view is WebView) append(" url=").append(shadowOf(view).lastLoadedUrl)
        if (view.isFocused) append(" (focused)")
        append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) append(describe(view.getChildAt(i), "$indent  "))
    }

    @Test
    fun theConfiguredPortalOpensFromTheUrlEditor() {
        val screen = describe(activity.window.decorView)
        println(screen)
        // The editor starts focused and filled with the configured portal address.
        assertTrue(screen, screen.contains("#url \"http://localhost:8080/\" (focused)"))
        @Suppress("DEPRECATION")
        val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        // All three immersive flags must be set; the mask ignores any other flags.
        @Suppress("DEPRECATION")
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val portal = describe(activity.window.decorView)
        println(portal)
        // Exactly one URL has been loaded, the portal page, and no event script yet.
        assertEquals(listOf("http://localhost:8080/"), loadedUrls)
        assertTrue(portal, portal.contains("#webview url=http://localhost:8080/") && !portal.contains("#url"))
    }

    @Test
    fun aCopyOutsideTheTaskRootClosesAtOnce() {
        val copy = Robolectric.buildActivity(WebViewActivity::class.java)
        shadowOf(copy.get()).setIsTaskRoot(false)
        copy.create().destroy()
        assertTrue(copy.get().isFinishing)
    }
}
