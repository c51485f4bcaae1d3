/*
 * Gives each test class a fresh media server, a player factory and a recorded list of player event
 * names. newPlayer builds the factory's view under a new content layout of a lazily created
 * activity and returns the factory's player for it. After each test, started services are stopped
 * first, then the factory is released and the server closed.
 */
package com.drabelix.testing

import android.app.Activity
import android.widget.FrameLayout
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.exoplayer.PlayerFactoryExoPlayer
import com.drabelix.player.exoplayer.PlayerProxy
import com.drabelix.player.exoplayer.PlayerExoPlayer
import org.junit.After
import org.robolectric.Robolectric

/**
 * A player made by [PlayerFactoryExoPlayer] in a view of an activity, as the app makes it, with a
 * local [MediaServer] and the events it dispatched.
 */
abstract class PlayerTestBase {
    protected val server = MediaServer()
    /**
     * Open so a subclass can supply its own factory; releasePlayers releases whichever factory is
     * in use.
     */
    protected open val factory = PlayerFactoryExoPlayer()
    /**
     * Shared by every player made with newPlayer, kept in dispatch order, without "state" events.
     */
    protected val events = mutableListOf<String>()
    protected val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun releasePlayers() {
        // Services are stopped before the factory they use is released and before the server
        // closes.
        stopStartedServices()
        factory.release()
        server.close()
    }

    protected fun newPlayer(): PlayerBase {
        // Decoders are added on every call, so each player finds H.264 and AAC.
        FakeDecoders.install()
        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        val view = factory.createView(parent)
        parent.addView(view)
        return factory.getPlayer(view).also { player ->
            player.addEventListener(Event.ALL, EventListener { if (it.eventName != "state") events += it.eventName })
        }
    }

    /**
     * Expects the factory's player to be a PlayerProxy wrapping a PlayerExoPlayer; any other
     * player makes the casts throw.
     */
    protected val PlayerBase.exo: PlayerExoPlayer get() = (this as PlayerProxy).base as PlayerExoPlayer

    protected fun PlayerBase.loadAndWait(source: com.drabelix.player.base.Source, play: Boolean = false): PlayerBase = apply {
        autoPlay = play
        this.source = source
        load()
        // Returns on ready or on an error, so callers check error themselves; on a timeout the
        // message includes the error.
        runUntil(message = "ready, error ${this.error}") { ready || error != null }
    }
}
