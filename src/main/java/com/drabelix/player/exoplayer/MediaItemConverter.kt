/*
 * Translates in both directions between the player's own Source description and ExoPlayer's
 * MediaItem. convertSource builds a MediaItem from a Source, an optional offline DownloadRequest
 * and tweaks, using the ads, DRM, metadata and subtitle helpers; convertMediaItem goes the other
 * way through convertMediaItemSubtitle and convertMediaItemDrm. Track kinds and booleans map to
 * ExoPlayer role and selection bit flags, and DRM key ids cross the boundary as Base64 strings.
 * The object keeps no state, so its functions can be called in any order.
 */
package com.drabelix.player.exoplayer

import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.offline.DownloadRequest
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorizationHeaders
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceDrmPlayready
import com.drabelix.player.base.SourceDrmWidevine
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.TrackKind

object MediaItemConverter {
    /**
     * Returns null for any track whose kind is not SUBTITLES or CAPTIONS, or that has no url, so
     * convertSource's mapNotNull drops it from the MediaItem.
     */
    private fun buildSubtitle(track: SourceTextTrack): MediaItem.SubtitleConfiguration? {
        if (!isSubtitleTrack(track)) return null
        val url = track.url?.toUri() ?: return null

        return MediaItem.SubtitleConfiguration.Builder(url).apply {
            if (track.mimeType != null) setMimeType(track.mimeType.toString())
            setId(track.id)
            setLanguage(track.language)
            setSelectionFlags(buildSelectionFlags(track))
            setRoleFlags(buildRoleFlags(track))
            setLabel(track.label)
        }.build()
    }

    /**
     * Maps the single kind to one ExoPlayer role bit, so the result is either 0 or exactly one
     * flag; THUMBNAILS and CHAPTERS both become ROLE_FLAG_TRICK_PLAY, and any kind not listed
     * yields 0.
     */
    fun buildRoleFlags(sourceTrack: SourceTextTrack): Int {
        var playerFlags = 0
        when (sourceTrack.kind) {
            TrackKind.MAIN -> playerFlags = playerFlags.or(C.ROLE_FLAG_MAIN)
            TrackKind.ALTERNATIVE -> playerFlags = playerFlags.or(C.ROLE_FLAG_ALTERNATE)
            TrackKind.SUBTITLES -> playerFlags = playerFlags.or(C.ROLE_FLAG_SUBTITLE)
            TrackKind.CAPTIONS -> playerFlags = playerFlags.or(C.ROLE_FLAG_CAPTION)
            TrackKind.THUMBNAILS, TrackKind.CHAPTERS -> playerFlags = playerFlags.or(C.ROLE_FLAG_TRICK_PLAY)
            TrackKind.TRANSLATION -> playerFlags = playerFlags.or(C.ROLE_FLAG_DUB)
            TrackKind.DESCRIPTIONS -> playerFlags = playerFlags.or(C.ROLE_FLAG_DESCRIBES_VIDEO)
            else -> { }
        }
        return playerFlags
    }

    /**
     * Combines the three booleans into a bit mask; for example forced and default set with
     * autoSelect clear gives SELECTION_FLAG_FORCED or SELECTION_FLAG_DEFAULT, and all three false
     * gives 0.
     */
    fun buildSelectionFlags(sourceTrack: SourceTextTrack): Int {
        var playerFlags = 0
        if (sourceTrack.forced) playerFlags = playerFlags.or(C.SELECTION_FLAG_FORCED)
        if (sourceTrack.default) playerFlags = playerFlags.or(C.SELECTION_FLAG_DEFAULT)
        if (sourceTrack.autoSelect) playerFlags = playerFlags.or(C.SELECTION_FLAG_AUTOSELECT)
        return playerFlags
    }

    /**
     * Only the first id is Base64-decoded and used as the key set id; an empty list gives null,
     * and a string that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    fun convertDrmKeyIdList(contentKeyIdList: List<String>): ByteArray?
            = contentKeyIdList.firstOrNull()?.let { Base64.decode(it, Base64.DEFAULT) }

    /**
     * Reverse of convertDrmKeyIdList: null stays null, and any other array becomes a Base64
     * string.
     */
    fun convertKeySetId(keySetId: ByteArray?): String?
            = if (keySetId != null) Base64.encodeToString(keySetId, Base64.DEFAULT) else null

    /**
     * Rebuilds a Source from a MediaItem; when the item has no local configuration, the url, MIME
     * type, text tracks, DRM and ads are all left unset, and only the title is carried into the
     * metadata.
     */
    fun convertMediaItem(mediaItem: MediaItem): Source {
        val source = Source.Builder()
        val localConfig = mediaItem.localConfiguration
        source.url = localConfig?.uri?.toURI()
        source.mimeType = localConfig?.mimeType?.let { MimeType.parse(it) }
        // Every subtitle configuration is converted here, without the SUBTITLES/CAPTIONS filter
        // that buildSubtitle applies in the other direction.
        localConfig?.subtitleConfigurations?.forEach { subtitle ->
            source.textTracks.add(MediaItemConverter.convertMediaItemSubtitle(subtitle))
        }
        localConfig?.drmConfiguration?.let { drm ->
            val playerDrm = convertMediaItemDrm(drm)
            // DRM schemes other than Widevine and PlayReady convert to null and are skipped.
            if (playerDrm != null) { source.drm.add(playerDrm) }
        }
        localConfig?.adsConfiguration?.also { sourceAds ->
            val uri = sourceAds.adTagUri?.toURI()
            // An ads configuration without an ad tag URI leaves source.ads unset.
            if (uri != null) {
                val imaAds = SourceImaAds.Builder()
                imaAds.url = uri
                source.ads = imaAds.build()
            }
        }

        // Metadata
        val metadata = SourceMetadata.Builder()
        metadata.title = mediaItem.mediaMetadata.title?.toString()
        source.metadata = metadata.build()
        return source.build()
    }

    /**
     * Chooses the Source DRM type by comparing the scheme UUID; an offline key set id, if present,
     * is stored Base64-encoded as the only content key id, which convertDrmKeyIdList decodes back.
     * Any other scheme returns null.
     */
    fun convertMediaItemDrm(drm: MediaItem.DrmConfiguration): SourceDrm? {
        val scheme = drm.scheme
        if (scheme == C.WIDEVINE_UUID) {
            val widevine = SourceDrmWidevine.Builder()
            widevine.licenseServer = drm.licenseUri?.toURI()
            widevine.forceLicenseServer = drm.forceDefaultLicenseUri
            val keySetId = convertKeySetId(drm.keySetId)
            if (keySetId != null) {
                widevine.contentKeyIdList.add(keySetId)
            }
            return widevine.build()
        } else if (scheme == C.PLAYREADY_UUID) {
            val playready = SourceDrmPlayready.Builder()
            playready.licenseServer = drm.licenseUri?.toURI()
            playready.forceLicenseServer = drm.forceDefaultLicenseUri
            val keySetId = convertKeySetId(drm.keySetId)
            if (keySetId != null) {
                playready.contentKeyIdList.add(keySetId)
            }
            return playready.build()
        }
        return null
    }

    /**
     * The order of the when branches settles items that carry several role flags: one with both
     * CAPTION and SUBTITLE bits becomes CAPTIONS, and flags matching none of the checks, such as
     * ROLE_FLAG_TRICK_PLAY from a THUMBNAILS track, fall back to SUBTITLES.
     */
    fun convertMediaItemSubtitle(subtitle: MediaItem.SubtitleConfiguration): SourceTextTrack =
            SourceTextTrack.Builder().apply {
                url = subtitle.uri.toURI()
                mimeType = subtitle.mimeType?.let { MimeType.parse(it) }
                language = subtitle.language
                label = subtitle.label
                kind = when {
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_MAIN)             -> TrackKind.MAIN
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_ALTERNATE)        -> TrackKind.ALTERNATIVE
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_CAPTION)          -> TrackKind.CAPTIONS
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_SUBTITLE)         -> TrackKind.SUBTITLES
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_DUB)              -> TrackKind.TRANSLATION
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_DESCRIBES_VIDEO)  -> TrackKind.DESCRIPTIONS
                    subtitle.roleFlags.hasFlag(C.ROLE_FLAG_MAIN)             -> TrackKind.MAIN
                    else -> TrackKind.SUBTITLES
                }
                forced = subtitle.selectionFlags.hasFlag(C.SELECTION_FLAG_FORCED)
                default = subtitle.selectionFlags.hasFlag(C.SELECTION_FLAG_DEFAULT)
                autoSelect = subtitle.selectionFlags.hasFlag(C.SELECTION_FLAG_AUTOSELECT)
            }.build()

    fun convertMetadata(metadata: SourceMetadata): MediaMetadata = MediaMetadata.Builder()
            .setTitle(metadata.title)
            .build()

    /**
     * Builds the MediaItem in one builder chain: ads, DRM, metadata, filtered subtitles and live
     * offsets, then the Source itself as tag, and finally the stream keys and cache key from the
     * download.
     */
    fun convertSource(
        source: Source,
        downloadRequest: DownloadRequest?,
        tweaks: PerformanceTweaks = PerformanceTweaks.DEFAULT): MediaItem {
        val mediaItem = MediaItem.Builder()
            .setUri(source.url?.toUri())
            .setMimeType(source.mimeType?.toString())
            .also { builder ->
                source.ads?.takeIf { it is SourceImaAds }?.let { convertSourceAds(builder, it as SourceImaAds) }

                // A key set id from the download request takes precedence over the one decoded
                // from the DRM content key ids.
                val keySetId = downloadRequest?.keySetId
                // Each matching entry calls setDrmConfiguration on the same builder, so with
                // several Widevine or PlayReady entries the last one in the list is the one kept.
                source.drm.forEach { drm ->
                    when (drm) {
                        is SourceDrmWidevine -> convertSourceDrm(builder, drm, keySetId)
                        is SourceDrmPlayready -> convertSourceDrm(builder, drm, keySetId)
                    }
                }
                source.metadata?.let { metadata -> builder.setMediaMetadata(convertMetadata(metadata)) }
                builder.setSubtitleConfigurations(source.textTracks.mapNotNull {
                    buildSubtitle(it)
                })

                // Tweaks
                builder.setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setMinOffsetMs(0)
                        .apply {
                            // NaN means no live delay was configured, which leaves the target
                            // offset to the player; otherwise the value is truncated to whole
                            // milliseconds, so 3000.7 becomes 3000.
                            if (!tweaks.liveDelay.isNaN()) {
                                setTargetOffsetMs(tweaks.liveDelay.toLong())
                            }
                        }.build()
                )

                // Tag
                builder.setTag(source)

                // Download Request
                if (downloadRequest != null) {
                    // Uses the download's stream keys and cache key, so the item points at the
                    // same streams and cache entries as the download.
                    builder.setStreamKeys(downloadRequest.streamKeys)
                    builder.setCustomCacheKey(downloadRequest.customCacheKey)
                }
            }.build()
        return mediaItem
    }

    fun convertSourceAds(builder: MediaItem.Builder, ads: SourceImaAds) {
        // Only the ad tag URI from the IMA source is carried into the ads configuration.
        builder.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(ads.url.toUri()).build())
    }

    /**
     * Authorization headers are sent with license requests only when the authorization is a
     * SourceAuthorizationHeaders; any other kind gives an empty header map.
     */
    fun convertSourceDrm(builder: MediaItem.Builder, drm: SourceDrmWidevine, offlineKeySetId: ByteArray?) {
        builder.setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(drm.licenseServer?.toUri())
                .setForceDefaultLicenseUri(drm.forceLicenseServer)
                .setLicenseRequestHeaders((drm.authorization as? SourceAuthorizationHeaders)?.headers ?: emptyMap())
                .setKeySetId(offlineKeySetId ?: convertDrmKeyIdList(drm.contentKeyIdList))
                .build()
        )
    }

    /**
     * Same mapping as the Widevine overload, differing only in the PlayReady scheme UUID.
     */
    fun convertSourceDrm(builder: MediaItem.Builder, drm: SourceDrmPlayready, offlineKeySetId: ByteArray?) {
        builder.setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(C.PLAYREADY_UUID)
                .setLicenseUri(drm.licenseServer?.toUri())
                .setForceDefaultLicenseUri(drm.forceLicenseServer)
                .setLicenseRequestHeaders((drm.authorization as? SourceAuthorizationHeaders)?.headers ?: emptyMap())
                .setKeySetId(offlineKeySetId ?: convertDrmKeyIdList(drm.contentKeyIdList))
                .build()
        )
    }

    /**
     * Only the SUBTITLES and CAPTIONS kinds count; buildSubtitle uses this to keep other text
     * tracks, such as chapters or thumbnails, out of the MediaItem.
     */
    fun isSubtitleTrack(sourceTrack: SourceTextTrack): Boolean {
        return sourceTrack.kind == TrackKind.SUBTITLES || sourceTrack.kind == TrackKind.CAPTIONS
    }
}
