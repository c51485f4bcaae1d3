/*
 * Reads optional fields from a loosely typed media entry map, mostly under its "extensions" map,
 * and turns ad descriptions into a VMAP document. Every extension getter goes through
 * getExtensions, so a missing or non-map "extensions" value gives null or the getter's fallback,
 * not an exception. asVMAP builds one AdBreak per ad, formatting offsets through convertOffset and
 * toHHMMSS.
 */
package com.calletro.kalturaplugin.helper

import com.calletro.util.APLogger
import java.util.Locale

object EntryHelpers {

    fun getAds(source: Map<String, *>): List<Map<String, *>>? {
        // "video_ads" is read here as a list of ad maps; if it holds anything else, such as a
        // plain URL string, the safe cast gives null.
        return getExtensions(source)?.get("video_ads") as? List<Map<String, *>>
    }

    fun getVMAPUrl(source: Map<String, *>): String {
        // Reads the same "video_ads" key as getAds, but only a String counts; a list or a missing
        // key returns an empty string.
        return getExtensions(source)?.get("video_ads") as? String ?: ""
    }

    fun getDrm(source: Map<String, *>): HashMap<String, *>? {
        return getExtensions(source)?.get("drm") as? HashMap<String, *>
    }

    @Suppress("UNCHECKED_CAST")
    fun getTextTracks(source: Map<String, *>): List<Map<String, String>>? {
        // Text tracks sit under extensions, then text_tracks, then tracks; a break anywhere in
        // that chain returns null.
        return (getExtensions(source)?.get("text_tracks") as? Map<String, *>)?.get("tracks") as? List<Map<String, String>>
    }

    fun getIsAudioOnly(entry: Map<String, Any?>): Boolean {
        (entry["content"] as? HashMap<String, Any>)?.let {
            val type = it["type"] as String?
            return type?.contains("audio") ?: false
        }
        return false
    }

    fun getCookies(entry: Map<String, Any?>): Map<String, String>? {
        entry["cookies"]?.let {
            // The safe cast only checks that the value is a Map; any other type is logged with its
            // class name and gives null.
            return it as? Map<String, String> ?: run {
                APLogger.error("PlayerKaltura", "cookies are present in media entry, but have type ${it::class.java.canonicalName}, expected: Map")
                null
            }
        } ?: return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun getExtensions(map: Map<String, *>): HashMap<String, *>? {
        return map["extensions"] as? HashMap<String, *>
    }

    fun getImaUrl(source: Map<String, *>): String? {
        val extensions = getExtensions(source)
        val videoAds: Any? = extensions?.get("video_ads")
        val imaUrl = if (videoAds != null) {
            videoAds.toString()
        } else {
            null
        }
        return imaUrl
    }

    private fun createAdBreak(it: Map<String, *>): String {
        val offset = it["offset"]
        // The raw offset text also names the break and its ad source, so an offset of "preroll"
        // gives ids "break-preroll" and "ad-preroll-ad-1".
        val breakNumber = offset.toString()
        val url = it["ad_url"].toString()
        return """
               <vmap:AdBreak timeOffset="${convertOffset(offset)}" breakType="linear" breakId="break-$breakNumber">
                   <vmap:AdSource id="ad-$breakNumber-ad-1" allowMultipleAds="true" followRedirects="true">
                       <vmap:AdTagURI templateType="vast3">
                           <![CDATA[ ${url.trim()} ]]>
                       </vmap:AdTagURI>
                   </vmap:AdSource>
               </vmap:AdBreak>
               """.trimIndent()
    }

    fun asVMAP(ads: List<Map<String, *>>): String {
        // Breaks are joined by newlines between the VMAP root tags; an empty list gives only the
        // opening and closing root elements.
        return ads.joinToString(
                "\n",
                "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">",
                "</vmap:VMAP>"
        ) {
            createAdBreak(it)
        }
    }

    // Turns an ad offset in seconds (or "preroll" or "postroll") into a VMAP time offset
    private fun convertOffset(offset: Any?): String {
        val result: String = when (offset) {
            is Number -> {
                toHHMMSS(offset.toInt())
            }
            is String -> {
                when (offset) {
                    "postroll" -> {
                        "end"
                    }
                    "preroll" -> {
                        "start"
                    }
                    else -> {
                        offset.toFloatOrNull()?.let {
                            toHHMMSS(it.toInt())
                        } ?: offset
                    }
                }

            }
            else -> {
                // Null, or any type other than Number or String, falls back to a zero offset,
                // "00:00:00.000".
                toHHMMSS(0)
            }
        }

        // Numbers are truncated to whole seconds, so 90.7 becomes "00:01:30.000"; "preroll" maps to
        // "start", "postroll" to "end", and any other unparsable string passes through unchanged.
        return result;
    }

    private fun toHHMMSS(duration: Int): String {
        // Worked example: 3725 gives hours 1, minutes 125 / 60 = 2 and seconds 5, formatted as
        // "01:02:05.000".
        val hours = (duration / 3600)
        val mins = (duration % 3600 / 60)
        val secs = (duration % 60)

        return "${String.format(Locale.ENGLISH, "%02d", hours)}:${String.format(Locale.ENGLISH, "%02d", mins)}:${String.format(Locale.ENGLISH, "%02d", secs)}.000";
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun extractCoverImage(entry: Map<String, Any>): String? {
        val mediaGroup = entry["media_group"] as? List<Any>
        return if (!mediaGroup.isNullOrEmpty()) {
            try {
                val mediaItemList = mediaGroup
                        .map { it as? HashMap<String, Any> }
                        .filter {
                            val type = it?.get("type")
                            type == "image"
                        }
                        .map {
                            it?.get("media_item") as? List<HashMap<String, Any>>
                        }
                        .filterNotNull()
                        .flatten()

                val mediaMap = mediaItemList.map {
                    // Images are keyed by their "key" field; toMap keeps the last src when a key
                    // repeats.
                    it["key"] to it["src"] as? String
                }.toMap()
                // The "image_base" image is preferred, otherwise the first collected src; if none
                // was collected, first() throws and the catch below returns null.
                mediaMap["image_base"] ?: mediaMap.values.first()
            } catch (e: Exception) {
                APLogger.error("MediaInfoExtract", "Failed to extract media image from provided entry", e)
                null
            }
        } else {
            null
        }
    }


    private fun extractDuration(resultEntry: Map<String, *>?): Long? {
        return (resultEntry?.let { getExtensions(it)?.get("duration") as? Double }).let {
            if (it != null && it > 0) {
                it.toLong() * 1000
            } else {
                null
            }
        }
    }
}
