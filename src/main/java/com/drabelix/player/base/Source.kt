/*
 * Describes one piece of playable media: its address and format plus text tracks, DRM, ads,
 * metadata and timeline events. Source is read-only from outside; Builder gathers the values,
 * build hands the builder to the protected constructor, and buildUpon recreates a Builder through
 * applyFrom. Comparison comes in two strengths: equals checks most fields, while isEquivalentTo
 * checks a smaller subset.
 */
package com.drabelix.player.base

import java.io.Serializable
import java.net.URI
import org.json.JSONObject

open class Source protected constructor(builder: Builder) : Serializable {

    open class Builder {

        var url: URI? = null

        var mimeType: MimeType? = null

        var textTracks: MutableList<SourceTextTrack> = arrayListOf()

        var authorization: SourceAuthorization? = null

        var posters: MutableList<SourcePoster> = arrayListOf()

        /**
         * Alias of posters: reading or assigning it reads or assigns the same list.
         */
        @Deprecated("Replaced with posters", ReplaceWith("posters"))
        var poster
            get() = posters
            set(value) {
                posters = value
            }

        var drm: MutableList<SourceDrm> = arrayListOf()

        var ads: SourceAds? = null

        var ssai: SourceSsai? = null

        var metadata: SourceMetadata? = null

        var thumbnails: SourceThumbnails? = null

        var offlineContentId: String? = null

        var lowLatency = false

        var timeline: MutableList<SourceTimelineEvent> = ArrayList()

        var extras: JSONObject? = null

        /**
         * Each list is copied with toMutableList, so edits on the new builder leave the source's
         * lists alone. The list elements and every other value are shared, not copied.
         */
        open fun applyFrom(source: Source) {
            url = source.url
            mimeType = source.mimeType
            textTracks = source.textTracks.toMutableList()
            authorization = source.authorization
            posters = source.posters.toMutableList()
            drm = source.drm.toMutableList()
            ads = source.ads
            ssai = source.ssai
            metadata = source.metadata
            thumbnails = source.thumbnails
            offlineContentId = source.offlineContentId
            lowLatency = source.lowLatency
            timeline = source.timeline.toMutableList()
            extras = source.extras
        }

        open fun build(): Source = Source(this)
    }

    open fun buildUpon(): Builder = Builder().also { it.applyFrom(this) }

    val url = builder.url

    val mimeType = builder.mimeType

    val textTracks = builder.textTracks

    val authorization = builder.authorization

    val posters = builder.posters

    @Deprecated("Replaced with posters", ReplaceWith("posters"))
    val poster
        get() = posters

    val metadata = builder.metadata

    val drm = builder.drm

    val ads = builder.ads

    val ssai = builder.ssai

    val thumbnails = builder.thumbnails

    val offlineContentId = builder.offlineContentId

    val lowLatency = builder.lowLatency

    /**
     * Only timeline is copied with toList here, so later changes to the builder's timeline list do
     * not reach this Source.
     */
    val timeline = builder.timeline.toList()

    val extras = builder.extras

    /**
     * offlineContentId and extras play no part in equality.
     */
    override fun equals(other: Any?) =
        other is Source &&
                url == other.url &&
                mimeType == other.mimeType &&
                textTracks == other.textTracks &&
                authorization == other.authorization &&
                posters == other.posters &&
                drm == other.drm &&
                ads == other.ads &&
                ssai == other.ssai &&
                metadata == other.metadata &&
                thumbnails == other.thumbnails &&
                lowLatency == other.lowLatency &&
                timeline == other.timeline

    /**
     * Ignores posters, metadata, thumbnails, lowLatency, timeline, offlineContentId and extras.
     * Two sources that differ only in those count as equivalent even when equals is false.
     */
    open fun isEquivalentTo(other: Source): Boolean =
        url == other.url &&
                mimeType == other.mimeType &&
                textTracks == other.textTracks &&
                authorization == other.authorization &&
                drm == other.drm &&
                ads == other.ads &&
                ssai == other.ssai


    /**
     * Uses only url, which equals also compares, so equal sources hash alike.
     */
    override fun hashCode() =
        url?.hashCode() ?: 0

    override fun toString() =
        "$url (mimeType=$mimeType)"
}
