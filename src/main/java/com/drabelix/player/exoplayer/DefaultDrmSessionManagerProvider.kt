/*
 * Builds the DRM session manager for a source from its DRM description. ClearKey licenses are made
 * locally from the source's keys. PlayReady and plain Widevine fetch licenses over HTTP. Widevine
 * with the provider "comcast" or "vualto" uses dedicated callbacks fed with parameters taken from
 * the source. Every license HTTP factory comes from the AuthorizedDataSourceProvider using the
 * DRM's own authorization, and each step is an open hook a subclass can replace.
 */
package com.drabelix.player.exoplayer

import android.os.Build

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceDrmClearkey
import com.drabelix.player.base.SourceDrmPlayready
import com.drabelix.player.base.SourceDrmWidevine
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.SourceDrmWidevineVualto

import org.json.JSONObject

open class DefaultDrmSessionManagerProvider : DrmSessionManagerProvider {
    override fun buildDrmSessionManager(dataSourceFactory: AuthorizedDataSourceProvider, source: Source, sourceDrm: SourceDrm): DrmSessionManager? {
        // Below API 18 no session manager is built for any DRM type, and the caller gets null just
        // as for an unknown DRM subtype.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            null
        } else when (sourceDrm) {
            is SourceDrmClearkey   -> createClearkeySessionManager(sourceDrm)
            is SourceDrmWidevine   -> when (sourceDrm.provider) {
                "comcast" -> createComcastWidevineSessionManager(dataSourceFactory, sourceDrm)
                "vualto"  -> createVualtoWidevineSessionManager(dataSourceFactory, source, sourceDrm)
                else      -> createWidevineSessionManager(dataSourceFactory, sourceDrm)
            }
            is SourceDrmPlayready  -> createPlayreadySessionManager(dataSourceFactory, sourceDrm)
            else                   -> null
        }
    }

    /**
     * With one key of id A and value B, the license becomes
     * {"keys":[{"kty":"oct","kid":A,"k":B}],"type":"temporary"}. With no keys it becomes
     * {"keys":[],"type":"temporary"}.
     */
    protected open fun createClearkeySessionManager(sourceDrm: SourceDrmClearkey): DrmSessionManager {
        // Builds a ClearKey license JSON locally: "keys" is a list of JWK-style maps of kid and k.
        val licenseJson = JSONObject(mapOf(
                "keys" to sourceDrm.keys.map { keyEndpoint ->
                    mapOf(
                        "kty" to "oct",
                        "kid" to keyEndpoint.id,
                        "k" to keyEndpoint.value
                    )
                },
                "type" to "temporary"
        )).toString()

        // LocalMediaDrmCallback answers every key request with these same bytes, so ClearKey
        // playback makes no license request over the network.
        val mediaDrmCallback = LocalMediaDrmCallback(licenseJson.toByteArray())
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .build(mediaDrmCallback)
    }

    protected open fun createPlayreadySessionManager(dataSourceFactory: AuthorizedDataSourceProvider, sourceDrm: SourceDrmPlayready): DrmSessionManager {
        // A missing license server becomes an empty URL. HttpMediaDrmCallback then relies on a
        // license URL carried by the key request itself, unless forceLicenseServer makes it always
        // use this one.
        val mediaDrmCallback = createHttpDrmCallback(sourceDrm.licenseServer?.toString() ?: "", sourceDrm.forceLicenseServer, dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization))
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.PLAYREADY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .build(mediaDrmCallback)
    }

    protected open fun createWidevineSessionManager(dataSourceFactory: AuthorizedDataSourceProvider, sourceDrm: SourceDrmWidevine): DrmSessionManager {
        val mediaDrmCallback = createHttpDrmCallback(sourceDrm.licenseServer?.toString() ?: "", sourceDrm.forceLicenseServer, dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization))
        // Widevine over plain HTTP is the only path here that allows multiple sessions. Every
        // other manager is built single-session.
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(true)
            .build(mediaDrmCallback)
    }

    protected open fun createHttpDrmCallback(licenseUrl: String, forceLicenseServer: Boolean, httpDataSourceFactory: HttpDataSource.Factory): MediaDrmCallback {
        return HttpMediaDrmCallback(licenseUrl, forceLicenseServer, httpDataSourceFactory)
    }

    protected open fun createComcastWidevineSessionManager(dataSourceFactory: AuthorizedDataSourceProvider, sourceDrm: SourceDrmWidevine): DrmSessionManager {
        // A SourceDrmWidevineComcast carries its parameters in typed form. Any other Widevine
        // source has them extracted from its licenseServer instead.
        val drmParameters = if (sourceDrm is SourceDrmWidevineComcast) ComcastDrmCallback.extractParameters(sourceDrm) else ComcastDrmCallback.extractParameters(sourceDrm.licenseServer)
        val mediaDrmCallback = createComcastDrmCallback(dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization), drmParameters)
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .build(mediaDrmCallback)
    }

    protected open fun createVualtoWidevineSessionManager(dataSourceFactory: AuthorizedDataSourceProvider, source: Source, sourceDrm: SourceDrmWidevine): DrmSessionManager {
        // Vualto parameters also depend on the content URL, so source is passed in here unlike the
        // other builders. The typed-versus-licenseServer choice mirrors the Comcast path.
        val drmParameters = if (sourceDrm is SourceDrmWidevineVualto) VualtoDrmCallback.extractParameters(source.url, sourceDrm) else VualtoDrmCallback.extractParameters(source.url, sourceDrm.licenseServer)
        val mediaDrmCallback = createVualtoDrmCallback(dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization), drmParameters)
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .build(mediaDrmCallback)
    }

    /**
     * Subclass hook for replacing the Comcast license exchange while keeping the session manager
     * setup above.
     */
    protected open fun createComcastDrmCallback(httpDataSourceFactory: HttpDataSource.Factory, drmParameters: ComcastDrmCallback.ComcastDrmParameters): MediaDrmCallback {
        return ComcastDrmCallback(httpDataSourceFactory, drmParameters)
    }

    protected open fun createVualtoDrmCallback(httpDataSourceFactory: HttpDataSource.Factory, drmParameters: VualtoDrmCallback.VualtoDrmParameters): MediaDrmCallback {
        return VualtoDrmCallback(httpDataSourceFactory, drmParameters)
    }
}
