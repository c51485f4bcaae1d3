/*
 * Asks its providers in order and returns the first non-null thumbnail source. It returns null
 * when no provider handles the source or the list is empty.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source

open class ThumbnailPropertyProviderRegistry(providers: Collection<ThumbnailPropertyProvider>) : ThumbnailPropertyProvider {
    constructor() : this(listOf())
    constructor(vararg provider: ThumbnailPropertyProvider) : this(provider.asList())

    private val providers = ArrayList(providers)

    /**
     * Providers added here are asked after those given to the constructor.
     */
    fun add(provider: ThumbnailPropertyProvider) {
        providers.add(provider)
    }

    override fun build(source: Source): ThumbnailPropertyBase? {
        providers.forEach { provider ->
            val property = provider.build(source)
            if (property != null) {
                return property
            }
        }

        return null
    }
}
