/*
 * Chooses, for each source, the first wrapped chapters property that can load it, then forwards
 * every later call to that one property. The nested Provider builds one property from each of its
 * providers, all sharing the same callback, and wraps them together. Until load runs, there is no
 * active property, so timeline is empty and reportTimeline and setMetadata do nothing.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.TimelineEvent

class ChaptersPropertyComposite(private val properties: Collection<ChaptersPropertyBase>) : ChaptersPropertyBase {

    class Provider(providers: Collection<ChaptersPropertyProvider>) : ChaptersPropertyProvider {
        /**
         * Copied into a mutable list so add can append providers later. An added provider only
         * shows up in properties created after the add.
         */
        private val providers: MutableList<ChaptersPropertyProvider> = ArrayList(providers)

        constructor() : this(listOf()) {}

        constructor(vararg providers: ChaptersPropertyProvider) : this(providers.asList()) {}


        fun add(provider: ChaptersPropertyProvider) {
            providers.add(provider)
        }

        override fun createChaptersProperty(callback: ChaptersPropertyBase.Callback): ChaptersPropertyBase {
            return ChaptersPropertyComposite(providers.map { it.createChaptersProperty(callback) })
        }
    }

    private var activeProperty: ChaptersPropertyBase? = null

    override fun canLoad(source: Source): Boolean =
        properties.any { it.canLoad(source) }

    override val timeline: List<TimelineEvent>
        get() = activeProperty?.timeline.orEmpty()

    override suspend fun load(source: Source) {
        // The order of properties sets the priority. If none can load the source, the active
        // property becomes null and the timeline stays empty.
        val property = properties.firstOrNull { it.canLoad(source) }
        activeProperty = property
        property?.load(source)
    }

    override fun reportTimeline() {
        activeProperty?.reportTimeline()
    }

    override fun setMetadata(metadata: SourceMetadata) {
        activeProperty?.setMetadata(metadata)
    }

    override fun unload() {
        activeProperty?.unload()
        activeProperty = null
    }
}
