/*
 * Stand-in for ExoPlayer's IMA extension (extension-ima), which no registry serves here. Google DAI
 * is an ad service and is not rebuilt: no stream is requested, and the "ssai://" item goes to the
 * content factory as it is, which cannot open it, so the player reports the source as unavailable.
 */
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

object ImaServerSideAdInsertionMediaSource {
    class AdsLoader private constructor() {
        class Builder(private val context: Context, private val adViewProvider: AdViewProvider) {
            /**
             * The built loader gets neither the context nor the view provider, while the real
             * builder passes both on so that ads are shown over that view.
             */
            fun build() = AdsLoader()
        }

        var player: Player? = null
            private set

        fun setPlayer(player: Player) {
            this.player = player
        }

        fun release() {
            player = null
        }
    }

    class Factory(private val adsLoader: AdsLoader, private val contentMediaSourceFactory: MediaSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply {
            contentMediaSourceFactory.setDrmSessionManagerProvider(provider)
        }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply {
            contentMediaSourceFactory.setLoadErrorHandlingPolicy(policy)
        }

        override fun getSupportedTypes(): IntArray = contentMediaSourceFactory.supportedTypes

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = contentMediaSourceFactory.createMediaSource(mediaItem)
    }
}
