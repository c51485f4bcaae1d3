/*
 * Abstract root for ad configurations, each rebuildable through its own Builder.
 */
package com.drabelix.player.base

import java.io.Serializable

abstract class SourceAds : Serializable {

    abstract class Builder {
        abstract fun build(): SourceAds
    }

    abstract fun buildUpon(): Builder
}
