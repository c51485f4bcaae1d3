/*
 * Builds a ParsedPlayableData from a loosely typed entry map by reading its content, extensions,
 * identifier and ads sections in that order. Steps run in sequence and mutate one shared Source
 * and one result object, so later steps can override earlier ones: an OTT mediaId replaces an
 * entry id taken from the content URL, and the top-level "id" is used only when no entry id was
 * found before it. Kaltura OTT values go through parseKaltura, and ad data comes either as a VMAP
 * response built from an ad list or as an IMA URL.
 */
package com.calletro.kalturaplugin.config

import android.text.TextUtils
import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.helper.EntryHelpers
import com.calletro.util.APLogger

object PlayableDataParser {
    /**
     * Takes the first segment after "entryId/" up to the next slash, lazily; for
     * ".../entryId/1_85xg1aem/v/11/..." it returns "1_85xg1aem". A URL whose id is not followed by
     * a slash, or a null URL, gives null.
     */
    private fun getEntryIdFromUrl(url: String?): String? {
        url?.let {
            Regex("entryId/(.*?)/").find(it)?.let { matchResult ->
                if (matchResult.groups.size > 1) {
                    return matchResult.groups[1]?.value
                }
            }
        }

        return null
    }

    /**
     * Reads only the "OTT" sub-map; a missing or non-map "OTT" value leaves data untouched.
     */
    private fun parseKaltura(kaltura: HashMap<String, Any>, data: ParsedPlayableData) {
        val ott = kaltura["OTT"] as? HashMap<String, Any>

        if (ott != null) {
            // A Number mediaId is truncated to a whole value. Any other non-String type throws ClassCastException.
            val mediaID = when (val mediaIdAny = ott["mediaId"]) {
                is Number -> mediaIdAny.toLong().toString()
                else -> mediaIdAny as String?
            }

            if (mediaID != null) {
                data.entryId = mediaID
            }

            val formats = ott["formats"] as String?

            if (formats != null) {
                // Formats are applied only when a plugin instance exists and its flag is true; a
                // null instance or a false flag ignores them.
                val useOTTFormats = KalturaPlayerPlugin.instance?.useOTTFormats

                if (true == useOTTFormats) {
                    // Splits on commas without trimming, so "dash,hls" gives ["dash", "hls"] but
                    // "dash, hls" keeps a leading space.
                    data.formats = formats.split(",")
                }
            }
        }
    }

    fun parse(entry: Map<String, Any>): ParsedPlayableData {
        // A single Source is created first and filled in place by the steps below, so the list in
        // data always holds this one object.
        val source = Source(null)
        val data = ParsedPlayableData(null, listOf(source))

        // content

        val content = entry["content"] as? HashMap<String, Any>

        if (content != null) {
            // A non-null src that is not a String throws ClassCastException.
            source.url = content["src"] as String?
            val entryIdFromUrl = getEntryIdFromUrl(source.url)

            if (entryIdFromUrl != null) {
                source.id = entryIdFromUrl
                data.entryId = entryIdFromUrl
            }
        }

        // extensions

        val extensions = entry["extensions"] as? HashMap<String, Any>

        if (extensions != null) {
            // Liveness comes from the presence of the "live" key alone, whatever value it holds.
            data.isLive = extensions.containsKey("live")

            val kaltura = extensions["Kaltura"] as? HashMap<String, Any>

            if (kaltura != null) {
                parseKaltura(kaltura, data)
            }

            val resumeTimeAny = extensions["resumeTime"]

            // Long is kept, Double is truncated (12.9 gives 12), and String is parsed with toLong,
            // which throws NumberFormatException on text such as "12.5"; any other type only logs
            // an error and leaves startPosition unchanged.
            if (resumeTimeAny != null) {
                when (resumeTimeAny) {
                    is Long -> {
                        data.startPosition = resumeTimeAny
                    }
                    is Double -> {
                        data.startPosition = resumeTimeAny.toLong()
                    }
                    is String -> {
                        data.startPosition = resumeTimeAny.toLong()
                    }
                    else -> {
                        APLogger.error("KalturaPlayerPlugin", "Extensions field resumeTime value must be a number")
                    }
                }
            }
        }

        // identifier

        if (TextUtils.isEmpty(data.entryId) && entry.containsKey("id")) {
            val entryId = entry["id"]

            source.id = when (entryId) {
                is String -> entryId
                is Number -> entryId.toLong().toString()
                else -> entryId.toString()
            }

            data.entryId = source.id
        }

        // ads

        val ads = EntryHelpers.getAds(entry)

        // A non-null but empty ad list sets neither adsResponse nor adUrl; only a null list falls
        // back to the IMA URL.
        if (ads != null) {
            if (ads.isNotEmpty()) {
                data.adsResponse = EntryHelpers.asVMAP(ads)
            }
        } else {
            data.adUrl = EntryHelpers.getImaUrl(entry)
        }

        return data
    }
}
