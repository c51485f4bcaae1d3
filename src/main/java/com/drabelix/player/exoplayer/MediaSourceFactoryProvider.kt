/*
 * Builds the content MediaSource.Factory for a source from its authorized data source factory.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.drabelix.player.base.Source

interface MediaSourceFactoryProvider {
    fun buildMediaSourceFactory(
        source: Source,
        dataSourceFactory: DataSource.Factory
    ): MediaSource.Factory
}
