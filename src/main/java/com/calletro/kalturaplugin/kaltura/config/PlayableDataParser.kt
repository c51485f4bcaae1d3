/*
 * Turns a loosely typed entry map into a ParsedPlayableData by filling one Source from the content
 * block, then reading extensions (live flag, Kaltura OTT fields, resume time), then falling back
 * to the entry's own id and finally choosing ad data. Later steps overwrite earlier ones, so their
 * order decides which id wins.
 */
package com.calletro.kalturaplugin.kaltura.config

import android.text.TextUtils
import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.helper.EntryHelpers
import com.calletro.util.APLogger

object PlayableDataParser {

    // Takes the entry id from a path segment of the form "entryId/<id>/"
    private fun getEntryIdFromUrl(url: String?): String? =
        url?.let {
            // The lazy group stops at the first following slash, so ".../entryId/1_abc/flavor/x"
            // yields "1_abc", while a URL ending right after the id yields null.
            Regex("entryId/(.*?)/").find(it)?.groups?.let { matches ->
                if (matches.size > 1) {
                    matches[1]?.value
                } else {
                    null
                }
            }
        }

    private fun parseKaltura(data: HashMap<String, Any>, out: ParsedPlayableData) {
        (data["OTT"] as? HashMap<String, Any>)?.let { ott ->
            when (val mediaId = ott["mediaId"]) {
                is Number -> mediaId.toLong().toString()
                else -> mediaId as String?
            }?.let {
                // A numeric mediaId such as 12345.0 becomes "12345"; a null mediaId leaves the id
                // set from the URL untouched.
                out.entryId = it
            }

            (ott["formats"] as String?)?.let { formats ->
                KalturaPlayerPlugin.instance?.let {
                    // Formats are split on commas without trimming, and only when the plugin
                    // instance exists and opts in to OTT formats.
                    if (it.useOTTFormats) {
                        out.formats = formats.split(",")
                    }
                }
            }
        }
    }

    fun parse(entry: Map<String, Any?>): ParsedPlayableData {
        // Starts with exactly one Source so later steps can write to sources[0] directly.
        val out = ParsedPlayableData(entryId = null, sources = listOf(Source(null)))

        (entry["content"] as? HashMap<String, Any?>)?.let { content ->
            out.sources!![0].drm = content["drm"] as? List<Map<String, String>>
            content["src"].let { url ->
                (url as String?).also { out.sources!![0].url = it }
                val entryId = getEntryIdFromUrl(url)

                // The URL id sets both the source id and entryId; an OTT mediaId parsed below may
                // later replace entryId only.
                if (entryId != null) {
                    out.sources!![0].id = entryId
                    out.entryId = entryId
                }
            }
        }

        (entry["extensions"] as? HashMap<String, Any?>)?.let { data ->
            out.isLive = data.containsKey("live")
            (data["Kaltura"] as? HashMap<String, Any>)?.let {
                parseKaltura(it, out)
            }
            // Long is kept, Double is truncated (12.9 becomes 12), String is parsed; any other
            // type is logged and leaves startPosition null.
            data["resumeTime"]?.let {
                out.startPosition = when (it) {
                    is Long -> it
                    is Double -> it.toLong()
                    is String -> it.toLong()
                    else -> {
                        APLogger.error(
                            "KalturaPlayerPlugin",
                            "Extensions field resumeTime value must be a number"
                        )
                        null
                    }
                }
            }
        }

        // Uses the top-level id only when neither the URL nor OTT gave one, e.g. 42.0 becomes
        // "42".
        if (TextUtils.isEmpty(out.entryId) && entry.containsKey("id")) {
            entry["id"].let {
                out.sources!![0].id = when (it) {
                    is String -> it
                    is Number -> it.toLong().toString()
                    else -> it.toString()
                }
                out.entryId = out.sources!![0].id
            }
        }

        // A non-empty ad list becomes a VMAP response, an empty list sets no ads, and only a null
        // list falls back to an IMA URL, so adUrl and adsResponse are never both set.
        EntryHelpers.getAds(entry)
            .also {
                if (it != null) {
                    if (!it.isEmpty()) {
                        out.adsResponse = EntryHelpers.asVMAP(it)
                    }
                } else {
                    out.adUrl = EntryHelpers.getImaUrl(entry)
                }
            }
        APLogger.debug("PlayerKaltura", "Entry parsed to playable: $out")
        return out
    }
}
