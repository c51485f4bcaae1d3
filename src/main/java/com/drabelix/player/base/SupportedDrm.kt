/*
 * Describes one DRM option, with a name, key systems, providers and an offline flag, fixed at
 * construction from a Builder, and buildUpon refills a new Builder through applyFrom for editing.
 */
package com.drabelix.player.base

import java.util.ArrayList

open class SupportedDrm constructor(builder: Builder) {

    val name: String? = builder.name

    /**
     * Both lists are copied from the builder, and applyFrom copies them back into new ArrayLists,
     * so an instance and a builder never share a list.
     */
    val keySystems: List<String> = builder.keySystems.toList()

    val providers: List<String> = builder.providers.toList()

    val offline: Boolean = builder.offline

    /**
     * Initializes a [Builder] from the current instance
     */
    open fun buildUpon(): Builder {
        return Builder().apply {
            applyFrom(this@SupportedDrm)
        }
    }

    /**
     * Initializes a mutable [Builder] with this SupportedDrm's information
     */
    open class Builder internal constructor() {

        var name: String? = null

        var keySystems: MutableList<String> = mutableListOf()

        var providers: MutableList<String> = mutableListOf()

        var offline: Boolean = false

        open fun applyFrom(source: SupportedDrm) {
            name = source.name
            keySystems = ArrayList(source.keySystems)
            providers = ArrayList(source.providers)
            offline = source.offline
        }

        open fun build(): SupportedDrm = SupportedDrm(this)
    }
}
