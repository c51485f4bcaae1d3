/*
 * Routes server-side ad calls to one delegate picked from a fixed collection of managers. load
 * picks the first manager whose canLoad accepts the source and remembers it. Every later seek
 * adjustment, report, click, skip, metadata and unload call goes only to that remembered manager,
 * and does nothing before any load has picked one. The nested Provider builds one manager from
 * each registered provider, all sharing the same callback, and wraps them in a composite.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata

class ServerAdsManagerComposite(
    private val managers: Collection<ServerAdsManager>,
) : ServerAdsManager {
    /**
     * Null before the first load and after a load that no manager accepted; unload does not clear
     * it.
     */
    private var activeManager: ServerAdsManager? = null

    override fun adjustSeek(
        time: Seconds,
    ): Seconds = activeManager?.adjustSeek(time) ?: time

    override fun canLoad(
        source: Source,
    ): Boolean = managers.any {
        it.canLoad(source)
    }

    override fun clickAd() {
        activeManager?.clickAd()
    }

    override suspend fun load(
        source: Source,
    ): Source {
        val manager = managers.firstOrNull {
            it.canLoad(source)
        }
        // Assigned even when null, so a source that no manager accepts drops the delegate from the
        // previous source.
        activeManager = manager
        return manager?.load(source) ?: source
    }

    override fun reportEnded() {
        activeManager?.reportEnded()
    }

    override fun reportPause() {
        activeManager?.reportPause()
    }

    override fun reportResume() {
        activeManager?.reportResume()
    }

    override fun reportSeek(
        from: Seconds,
        to: Seconds,
    ) {
        activeManager?.reportSeek(from, to)
    }

    override fun reportTimeUpdate() {
        activeManager?.reportTimeUpdate()
    }

    override fun reportTimedMetadata(
        type: String,
        value: String,
    ) {
        activeManager?.reportTimedMetadata(type, value)
    }

    override fun setMetadata(
        metadata: SourceMetadata,
    ) {
        activeManager?.setMetadata(metadata)
    }

    override fun skipAd() {
        activeManager?.skipAd()
    }

    override fun unload() {
        activeManager?.unload()
    }

    class Provider(
        providers: Collection<ServerAdsManagerProvider>,
    ) : ServerAdsManagerProvider {
        /**
         * Copied into a list owned by this provider, so add never changes the collection passed
         * in.
         */
        private val providers: ArrayList<ServerAdsManagerProvider> = ArrayList(providers)

        constructor() : this(emptyList())

        constructor(
            vararg providers: ServerAdsManagerProvider,
        ) : this(providers.asList())

        fun add(
            provider: ServerAdsManagerProvider,
        ) {
            providers.add(provider)
        }

        override fun createServerAds(
            callback: ServerAdsManager.Callback,
        ): ServerAdsManager {
            // Managers are created fresh on each call in registration order, so a provider added
            // later only appears in composites built after it was added.
            val managers = providers.map {
                it.createServerAds(callback)
            }
            return ServerAdsManagerComposite(managers)
        }
    }
}
