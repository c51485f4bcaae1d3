/*
 * Customizes the base ExoPlayer factory for this app. The player name comes from BridgeConfig,
 * audio focus handling is turned off, and the DRM session manager is chosen per source. Shared
 * components create the isolated per-player components and lazily hold one DRM provider. That
 * provider sends SourceDrmOverridden sources to OverriddenHttpMediaDrmCallback and every other
 * source to the base logic. Each DRM callback is wrapped in LoggingDrmCallback.
 */
package com.drabelix.tvbridge.global.utils

import android.content.Context

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.exoplayer.AuthorizedDataSourceProvider
import com.drabelix.player.exoplayer.DefaultDrmSessionManagerProvider
import com.drabelix.player.exoplayer.DefaultPlayerComponents
import com.drabelix.player.exoplayer.DefaultSharedComponents
import com.drabelix.player.exoplayer.DrmSessionManagerProvider
import com.drabelix.player.exoplayer.PlayerComponents
import com.drabelix.player.exoplayer.PlayerFactoryExoPlayer
import com.drabelix.player.exoplayer.SharedComponents
import com.drabelix.tvbridge.configuration.BridgeConfig

class PlayerFactoryExoPlayerCustomized(private val config: BridgeConfig) : PlayerFactoryExoPlayer() {

    override fun createSharedComponents(context: Context): SharedComponents {
        return CustomizedSharedComponents(context)
    }

    /**
     * An inner class, so it can read config from the enclosing factory.
     */
    internal inner class CustomizedSharedComponents(context: Context) : DefaultSharedComponents(context) {

        override fun buildIsolatedComponents(): PlayerComponents {
            return CustomizedPlayerComponents(this)
        }

        /**
         * Read on every access, so a null playerAppName falls back to the base name each time.
         */
        override val applicationName: String
            get() = config.playerAppName ?: super.applicationName

        /**
         * Built on first use and then reused for every player built from these shared components.
         */
        override val drmProvider: DrmSessionManagerProvider by lazy { CustomizedDrmSessionManagerProvider() }
    }

    private inner class CustomizedPlayerComponents(shared: SharedComponents): DefaultPlayerComponents(shared) {

        /**
         * Returning false means the player does not manage audio focus itself.
         */
        override val handleAudioFocus: Boolean
            get() = false
    }

    internal class CustomizedDrmSessionManagerProvider : DefaultDrmSessionManagerProvider() {


        private fun buildDrmOverridden(dataSourceFactory: AuthorizedDataSourceProvider, sourceDrm: SourceDrmOverridden) : DrmSessionManager {
            // Known package names map to the Widevine or PlayReady UUID, and any other name gives
            // UUID_NIL.
            val drmUUD = when (sourceDrm.packageName) {
                "com.widevine.alpha" -> C.WIDEVINE_UUID
                "com.microsoft.playready" -> C.PLAYREADY_UUID
                else -> C.UUID_NIL
            }
            // A missing license server becomes an empty string. The callback then uses that empty
            // default whenever forcing is on or the request has no URL of its own.
            val licenseServerName = sourceDrm.licenseServer?.toString() ?: ""
            val forceLicenseServer = sourceDrm.forceLicenseServer
            val httpDataSourceFactory = dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization)
             val callback = LoggingDrmCallback(OverriddenHttpMediaDrmCallback(licenseServerName, forceLicenseServer, httpDataSourceFactory),
                 licenseServerName
             )
            // Single-session mode, using the framework MediaDrm for the chosen UUID.
            return DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(drmUUD, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(callback)
        }
        override fun buildDrmSessionManager(dataSourceFactory: AuthorizedDataSourceProvider, source: Source, sourceDrm: SourceDrm): DrmSessionManager? {
            // Only SourceDrmOverridden takes the custom path; other SourceDrm types keep the base
            // behaviour.
            if(sourceDrm is SourceDrmOverridden) return buildDrmOverridden(dataSourceFactory, sourceDrm)
            return super.buildDrmSessionManager(dataSourceFactory, source, sourceDrm)
        }

        /**
         * Keeps the base HTTP callback for standard sources but wraps it the same way as the
         * overridden path.
         */
        override fun createHttpDrmCallback(licenseServerName: String, forceLicenseServer: Boolean, httpDataSourceFactory: HttpDataSource.Factory): MediaDrmCallback {
            return LoggingDrmCallback(super.createHttpDrmCallback(licenseServerName, forceLicenseServer, httpDataSourceFactory),
                licenseServerName)
        }
    }
}
