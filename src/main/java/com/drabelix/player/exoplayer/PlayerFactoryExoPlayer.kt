/*
 * Builds ExoPlayer-based players, views, a background playback session and an offline service
 * manager, all from one lazily created set of shared components cached in this factory. Each view
 * and the background session get a PlayerProxy. The proxy's ProxyFactory calls back into
 * createPlayer and getBackgroundPlayer. Every proxy is recorded in a weak map so release can
 * destroy it. Release tears everything down and clears the caches, so later calls build them
 * again.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.drabelix.player.base.PlaybackSession
import com.drabelix.player.base.PlaybackSessionDefault
import com.drabelix.player.base.PlaybackSessionService
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerFactoryBase
import com.drabelix.player.base.PlayerSurface
import com.drabelix.player.base.SupportedFormats
import java.util.WeakHashMap

/**
 * Base PlayerFactory for players based on Exoplayer.
 */
open class PlayerFactoryExoPlayer : PlayerFactoryBase {

    private var sharedComponents: SharedComponents? = null
    private var offlineServiceManager: OfflineServiceManager? = null
    private var backgroundPlayer: PlaybackSession? = null
    /**
     * Weak keys let players that are no longer referenced elsewhere be collected without being
     * removed by hand; the Boolean value is only a marker.
     */
    private val activePlayers = WeakHashMap<PlayerBase, Boolean>()

    // region objects you might want to override

    protected open fun createSharedComponents(context: Context): SharedComponents =
        DefaultSharedComponents(context)

    /**
     * The first call fixes the components for this factory, built from the application context.
     * Later calls ignore their context argument until release clears the cache.
     */
    protected open fun getSharedComponents(context: Context): SharedComponents =
        sharedComponents ?: createSharedComponents(context.applicationContext).also {
            sharedComponents = it
        }

    /**
     * Each call asks the shared components for a new isolated set, so every created player gets
     * its own.
     */
    protected open fun createIsolatedComponents(context: Context): PlayerComponents =
        getSharedComponents(context).buildIsolatedComponents()

    protected open fun createOfflineServiceManager(context: Context): OfflineServiceManager =
        OfflineServiceManager(getSharedComponents(context))

    protected open fun createPlayer(context: Context): PlayerExoPlayer =
        PlayerExoPlayer(createIsolatedComponents(context), getOfflineService(context))

    protected open fun createPlaybackSession(context: Context): PlaybackSession {
        val components = getSharedComponents(context)
        // The proxy is tracked before it is handed to the session, so release destroys it together
        // with the proxies from createView.
        val proxy = PlayerProxy(ProxyFactory(context))
        trackActivePlayer(proxy)
        return PlaybackSessionDefault(
            context,
            proxy,
            components.backgroundNotification,
            PlaybackSessionService
        )
    }

    // Track output player to be able to destroy all of them eventually
    protected fun trackActivePlayer(player: PlayerBase) {
        activePlayers[player] = true
    }

    // endregion

    private inner class ProxyFactory(private val context: Context) : PlayerProxy.Factory {
        override fun createPlayer(): PlayerBase = this@PlayerFactoryExoPlayer.createPlayer(context)

        /**
         * Gets or lazily creates the background session through the outer factory, and throws
         * ClassCastException if that session's player is not a PlayerProxy.
         */
        override val backgroundInstance: PlayerProxy
            get() = this@PlayerFactoryExoPlayer.getBackgroundPlayer(context) as PlayerProxy

        override val chromecastInstance: PlayerBase
            get() = throw UnsupportedOperationException("Chromecast not supported")
    }

    // region PlayerFactoryBase implementation

    override fun createView(parent: ViewGroup): View {
        val view = PlayerViewExoPlayer(parent.context)
        return view.also {
            it.player =
                PlayerProxy.create(parent.context, ProxyFactory(parent.context))
                    .also { proxy -> trackActivePlayer(proxy) }
        }
    }

    /**
     * Throws for any view whose player was never assigned, for example a view not built by
     * createView.
     */
    override fun getPlayer(view: View): PlayerBase =
        (view as PlayerViewExoPlayer).player
            ?: throw IllegalStateException("Player was not initialized by PlayerFactory")

    override fun getPlayerSurface(view: View): PlayerSurface = view as PlayerViewExoPlayer

    override fun getSupportedFormats(context: Context): SupportedFormats =
        getSharedComponents(context).supportedFormats

    override fun getBackgroundPlayer(context: Context): PlayerBase =
        (backgroundPlayer ?: createPlaybackSession(context.applicationContext).also {
            backgroundPlayer = it
        }).player

    override fun getOfflineService(context: Context): OfflineServiceManager =
        offlineServiceManager ?: createOfflineServiceManager(context).also {
            offlineServiceManager = it
            // The static factory is set only when the manager is first created. Release clears it
            // only while it still points to this factory, so another factory's later registration
            // stays in place.
            OfflineServiceExoPlayer.factory = this
        }

    override fun release() {
        offlineServiceManager?.release()
        if (OfflineServiceExoPlayer.factory == this) OfflineServiceExoPlayer.factory = null
        backgroundPlayer?.release()
        // Loops over a copy of the keys, so changes to the map during destroy cannot disturb the
        // loop.
        activePlayers.keys.toList().forEach { it.destroy() }
        // Runs after the players built from these components have been destroyed.
        sharedComponents?.destroy()
        activePlayers.clear()
        offlineServiceManager = null
        backgroundPlayer = null
        sharedComponents = null
    }

    // endregion

}
