/*
 * Turns a media entry, a nested string-keyed map, into inputs for the player: Android media
 * session metadata, VMAP ad-break XML, duration, cookies, text tracks, DRM and ad settings. Most
 * getters read the entry's "extensions" map through the private getExtensions and return null when
 * a key is missing or holds another type. createMediaMetadata combines extractCoverImage and
 * getDurationMillis, while createAdBreak relies on toTimeOffset and formatTime. No state is kept
 * between calls.
 */
package com.calletro.quickbrickplayerplugin.helper

import android.support.v4.media.MediaMetadataCompat
import com.calletro.util.APLogger
import java.util.Locale

object EntryHelpers {

    /**
     * Gathers the media items of every "image" group into a key-to-src map and returns the
     * "image_base" src, otherwise the map's last value.
     */
    @JvmStatic
    fun Map<String, Any?>.extractCoverImage(): String? {
        (this["media_group"] as? List<Any>)
            ?.takeIf { mediaGroup -> mediaGroup.isNotEmpty() }
            ?.let {

                return try {
                    // Duplicate keys keep the later src. If no image item is found, values.last()
                    // throws on the empty map, and the catch below logs it and returns null.
                    it.asSequence()
                        .mapNotNull { mediaGroup -> mediaGroup as? HashMap<*, *> }
                        .filter { mediaGroup -> mediaGroup["type"] == "image" }
                        .mapNotNull { mediaGroup -> mediaGroup["media_item"] as? List<HashMap<String, Any>> }
                        .flatten()
                        .map { mediaItem -> mediaItem["key"] to mediaItem["src"] as? String }
                        .toMap()
                        .let { imageMap -> imageMap["image_base"] ?: imageMap.values.last() }
                } catch (exception: Exception) {
                    APLogger.error(
                        "MediaInfoExtract",
                        "Failed to extract media image from provided entry",
                        exception
                    )
                    null
                }

            }

        return null
    }

    /**
     * A null map still builds metadata, with an empty title and description. The icon URI and
     * duration are only set when they can be found.
     */
    fun createMediaMetadata(map: Map<String, Any>?): MediaMetadataCompat {
        return MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, map?.get("title") as String? ?: "")
            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                map?.get("summary") as String? ?: ""
            )
            map?.extractCoverImage()
                ?.let { imageUri -> putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUri) }
            map?.getDurationMillis()
                ?.let { duration -> putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration) }
        }.build()
    }

    /**
     * A Number is cut to whole seconds, so 3725.9 gives "01:02:05.000". Null or any other type
     * maps to "00:00:00.000".
     */
    fun toTimeOffset(acOffset: Any?): String {
        return when (acOffset) {
            is Number -> formatTime(acOffset.toInt())
            is String -> if (acOffset == "postroll") {
                "end"
            } else if (acOffset == "preroll") {
                "start"
            } else {
                // A numeric string such as "90.5" becomes "00:01:30.000"; any other string except
                // "preroll" and "postroll" passes through unchanged as the VMAP offset.
                acOffset.toFloatOrNull()?.let { floatOffset ->
                    formatTime(floatOffset.toInt())
                } ?: acOffset
            }
            else -> formatTime(0)
        }
    }

    /**
     * The break and source ids use the raw offset's string form, so an offset of 30 gives breakId
     * "break-30" with timeOffset "00:00:30.000". A missing offset gives "break-null".
     */
    fun createAdBreak(map: Map<String, Any>): String {

        val acOffset = map["offset"]
        val offset = acOffset.toString()

        return """
               <vmap:AdBreak timeOffset="${toTimeOffset(acOffset)}" breakType="linear" breakId="break-$offset">
                   <vmap:AdSource id="ad-$offset-ad-1" allowMultipleAds="true" followRedirects="true">
                       <vmap:AdTagURI templateType="vast3">
                           <![CDATA[ ${map["ad_url"].toString().trim()} ]]>
                       </vmap:AdTagURI>
                   </vmap:AdSource>
               </vmap:AdBreak>
               """.trimIndent()
    }

    /**
     * Reads extensions.duration in seconds, and it must be a Double. The fraction is dropped
     * before scaling, so 12.9 gives 12000. Zero, negative or non-Double values give null.
     */
    fun Map<String, Any>?.getDurationMillis(): Long? {

        val duration = this
            ?.getExtensions()
            ?.get("duration") as? Double

        return duration?.takeIf { it > 0 }?.let { (it.toLong()) * 1000 }

    }

    /**
     * The cast is unchecked, so only the outer type is verified. A non-map value is logged and
     * treated as absent.
     */
    fun Map<String, Any>.getCookies(): Map<String, String>? {
        val acCookies: Any? = this["cookies"]
        val cookies = acCookies as? Map<String, String>
        if (acCookies != null && cookies == null) {
            APLogger.error("PlayerExo", "cookies are present in media entry, but have type ${acCookies.javaClass.canonicalName}, expected: Map")
        }

        return cookies

    }

    /**
     * Follows the path extensions.text_tracks.tracks, and any missing or mistyped level yields
     * null.
     */
    fun Map<String, Any>.getTextTracks(): List<Map<String, String>>? =
        this
            .getExtensions()
            ?.run { get("text_tracks") as? Map<String, Any> }
            ?.get("tracks") as? List<Map<String, String>>

    /**
     * Hours are not wrapped at 24. Locale.ENGLISH keeps the digits ASCII whatever the device
     * locale is.
     */
    private fun formatTime(time: Int) =
        "${String.format(Locale.ENGLISH, "%02d", time / 3600)}:${
            String.format(
                Locale.ENGLISH,
                "%02d",
                time % 3600 / 60
            )
        }:${String.format(Locale.ENGLISH, "%02d", time % 60)}.000"


    fun Map<String, Any>.getDrm(): HashMap<String, Any>? = getExtensions()?.run {
        get("drm") as? HashMap<String, Any>
    }

    private fun Map<String, Any>.getExtensions(): HashMap<String, Any>? = this["extensions"] as? HashMap<String, Any>

    /**
     * Any value is turned into text with toString, so a nested map comes back in its string form.
     */
    fun Map<String, Any>.getVideoAds(): String? = this
        .getExtensions()
        ?.get("video_ads")
        ?.toString()

    /**
     * True only when content.type is a string starting with "audio". A missing content map or type
     * gives false.
     */
    fun Map<String, Any?>.isAudioContent(): Boolean {
        return (this["content"] as? HashMap<String, Any?>)
            ?.get("type")
            .let { contentType ->
                (contentType as String?)?.startsWith("audio") ?: false
            }
    }
}
