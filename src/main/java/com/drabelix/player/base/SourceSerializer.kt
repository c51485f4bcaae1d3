/*
 * Declares conversions between player model types and org.json JSONObject. Overloads of
 * toPersistentMap write a value, and toX methods read one back. Some types, such as
 * PlayerException, Metrics, AdBreak, Ad, TimeRange, Thumbnail and TimelineEvent, have a writer
 * here but no reader.
 */
package com.drabelix.player.base

import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

interface SourceSerializer {
    @Throws(URISyntaxException::class)
    fun toSource(input: JSONObject): Source
    @Throws(JSONException::class)
    fun toPersistentMap(input: Source): JSONObject
    fun toSourceMetadata(input: JSONObject): SourceMetadata

    fun toPersistentMap(input: VideoTrack): JSONObject
    fun toVideoTrack(input: JSONObject): VideoTrack

    fun toPersistentMap(input: AudioTrack): JSONObject
    fun toAudioTrack(input: JSONObject): AudioTrack

    fun toPersistentMap(input: TextTrack): JSONObject
    fun toTextTrack(input: JSONObject): TextTrack

    @Throws(JSONException::class)
    fun toPersistentMap(input: PlayerException): JSONObject

    fun toPersistentMap(input: Metrics): JSONObject

    fun toPersistentMap(input: AdBreak): JSONObject

    fun toPersistentMap(input: Ad): JSONObject
    fun toPersistentMap(input: TimeRange): JSONObject
    fun toPersistentMap(input: PerformanceTweaks): JSONObject
    fun toPerformanceTweaks(input: JSONObject): PerformanceTweaks
    fun toPersistentMap(input: Thumbnail): JSONObject
    fun toPersistentMap(input: TrackRestrictions): JSONObject
    fun toTrackRestrictions(input: JSONObject): TrackRestrictions
    fun toPersistentMap(input: SeekingRestrictions): JSONObject
    fun toSeekingRestrictions(input: JSONObject): SeekingRestrictions

    fun toPersistentMap(input: TimelineEvent): JSONObject
}
