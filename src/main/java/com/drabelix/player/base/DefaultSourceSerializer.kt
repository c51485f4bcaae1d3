/*
 * Converts the player's model objects to org.json JSONObjects and rebuilds sources, tracks,
 * restrictions and tweaks from such objects. Writing goes through the toPersistentMap overloads;
 * each flattens one type and calls the other overloads for nested parts. Reading goes through the
 * to* methods; each fills a Builder field by field, uses a default for any missing key and then
 * calls build. Polymorphic parts (DRM, SSAI, thumbnails, authorization) are split by a type check
 * when writing and by a discriminating key when reading. Dates go out through one GMT formatter
 * and come in through a chain of parsers, and byte payloads pass through Base64.
 */
package com.drabelix.player.base

import android.os.Build
import android.util.Base64
import java.net.URI
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin picks an overload by static type, so a caller holding only a base type such as SourceDrm
 * reaches the subclass writers through the dispatching overloads. The override members stay open
 * for subclasses, while the other members here are final.
 */
open class DefaultSourceSerializer : SourceSerializer {

    /**
     * Empty input returns an empty array without calling Base64. Otherwise Base64.DEFAULT decodes
     * the text, and it skips the line breaks that encodeBase64 puts in its output, so the two
     * round-trip.
     */
    fun decodeBase64(input: String?): ByteArray? = when {
        input == null -> null
        input.isEmpty() -> ByteArray(0)
        else -> Base64.decode(input, Base64.DEFAULT)
    }

    /**
     * With Base64.DEFAULT the output is padded and wrapped with newlines, including a trailing
     * one, so the result is not a single-line token. Null maps to null and an empty array to an
     * empty string.
     */
    fun encodeBase64(input: ByteArray?): String? = when {
        input == null -> null
        input.isEmpty() -> ""
        else -> Base64.encodeToString(input, Base64.DEFAULT)
    }

    /**
     * A missing string becomes null, a missing number 0 and a missing flag false. When getEnum
     * yields null, kind falls back to TrackKind.UNDEFINED.
     */
    override fun toAudioTrack(input: JSONObject) = AudioTrack.Builder().apply {
        id = input.getString("id", null)
        kind = input.getEnum<TrackKind>("kind") ?: TrackKind.UNDEFINED
        label = input.getString("label", null)
        language = input.getString("language", null)
        default = input.getBoolean("default", false)
        selected = input.getBoolean("selected", false)
        channels = input.getInt("channels", 0)
        bitrate = input.getInt("bitrate", 0)
        codec = input.getString("codec", null)
    }.build()

    /**
     * Used by toString and by the first entry of dateParsers. The quoted 'Z' is a literal, so only
     * stamps ending in Z match, and the GMT zone makes them read and write as UTC.
     */
    private val isoFormatGmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * On API 24 and up the XXX letter matches offsets written like +02:00. Earlier releases fall
     * back to the RFC 822 Z letter, which expects the form +0200.
     */
    private val isoFormatZoned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
    } else {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
    }

    // Accepted date forms, tried in order: ISO in GMT, ISO with offset, epoch millis, epoch millis as a decimal
    private val dateParsers = listOf<(String) -> Date?>(
        { isoFormatGmt.parse(it) },
        { isoFormatZoned.parse(it) },
        { Date(java.lang.Long.parseLong(it)) },
        { Date(java.lang.Double.parseDouble(it).toLong()) }
    )

    /**
     * Each parser runs in list order and the first one that does not throw wins. The formats throw
     * ParseException, and the number parsers throw NumberFormatException, which is a
     * RuntimeException. For 1500, both formats throw, because the year consumes the digits and no
     * '-' follows, and parseLong then gives Date(1500). For 1.5E3, parseLong throws and the double
     * path gives 1500 millis. Null means that no form matched.
     */
    fun toDate(input: String): Date? {
        for (parser in dateParsers) {
            try {
                return parser(input)
            } catch (e: ParseException) {
                continue
            } catch (e: RuntimeException) {
                continue
            }
        }
        return null
    }

    /**
     * Each getDouble default is the builder's own current value, so a missing key keeps the
     * builder default and is not overwritten by a constant.
     */
    override fun toPerformanceTweaks(input: JSONObject) = PerformanceTweaks.Builder().apply {
        liveDelay = input.getDouble("liveDelay", liveDelay)
        backwardBuffer = input.getDouble("backwardBuffer", backwardBuffer)
        aheadBuffer = input.getDouble("aheadBuffer", aheadBuffer)
        restartBuffer = input.getDouble("restartBuffer", restartBuffer)
    }.build()

    /**
     * clickLink is written as its string form, or as null when absent.
     */
    override fun toPersistentMap(input: Ad) = jsonObjectOf(
        "adBreakIndex" to input.adBreakIndex,
        "adPosition" to input.adPosition,
        "title" to input.title,
        "description" to input.description,
        "duration" to input.duration,
        "skipOffset" to input.skipOffset,
        "clickLink" to input.clickLink?.toString(),
        "inStreamAdvertisement" to input.inStreamAdvertisement
    )

    override fun toPersistentMap(input: AdBreak) = jsonObjectOf(
        "adBreakOffset" to input.adBreakOffset,
        "adBreakIndex" to input.adBreakIndex,
        "totalAds" to input.totalAds
    )

    /**
     * The constant type value audio is written alongside the fields. toAudioTrack does not read
     * it. kind goes out via toString and comes back through getEnum.
     */
    override fun toPersistentMap(input: AudioTrack) = jsonObjectOf(
        "type" to "audio",
        "id" to input.id,
        "kind" to input.kind.toString(),
        "label" to input.label,
        "language" to input.language,
        "default" to input.default,
        "selected" to input.selected,
        "channels" to input.channels,
        "bitrate" to input.bitrate,
        "codec" to input.codec
    )

    override fun toPersistentMap(input: Metrics) = jsonObjectOf(
        "bandwidthEstimate" to input.bandwidthEstimate,
        "liveLatency" to input.liveLatency,
        "droppedFrames" to input.droppedFrames,
        "totalDownloadedBytes" to input.totalDownloadedBytes,
        "bufferAhead" to input.bufferAhead,
        "startupTime" to input.startupTime,
        "totalPausedTime" to input.totalPausedTime,
        "totalPlayingTime" to input.totalPlayingTime,
        "totalSeekingTime" to input.totalSeekingTime,
        "totalWaitingTime" to input.totalWaitingTime
    )

    /**
     * Writes the same four keys that toPerformanceTweaks reads back.
     */
    override fun toPersistentMap(input: PerformanceTweaks) = jsonObjectOf(
        "aheadBuffer" to input.aheadBuffer,
        "restartBuffer" to input.restartBuffer,
        "backwardBuffer" to input.backwardBuffer,
        "liveDelay" to input.liveDelay
    )

    /**
     * A present source is nested as the full toPersistentMap(Source) object. A null source stays
     * null.
     */
    override fun toPersistentMap(input: PlayerException) = jsonObjectOf(
        "code" to input.code,
        "message" to input.message,
        "nativeCode" to input.nativeCode,
        "engine" to input.engine,
        "source" to input.source?.run { toPersistentMap(this) }
    )

    /**
     * These enums go out through toCamelCaseString and come back through getEnum in
     * toSeekingRestrictions, so the two helpers have to agree on the spelling.
     */
    override fun toPersistentMap(input: SeekingRestrictions) = jsonObjectOf(
        "contentSeek" to input.contentSeek.toCamelCaseString(),
        "advertisementFilter" to input.advertisementFilter.toCamelCaseString(),
        "advertisementSelection" to input.advertisementSelection.toCamelCaseString()
    )

    /**
     * The stored extras are handed to jsonObjectOf together with the mapped fields. Only the first
     * DRM entry is written, which matches toSource reading a single drm object. Ads survive only
     * as the URL of a SourceImaAds; any other ads type becomes null.
     */
    override fun toPersistentMap(input: Source) = jsonObjectOf(
        input.extras,
        "url" to input.url?.toString(),
        "mimeType" to input.mimeType?.toString(),
        "metadata" to input.metadata?.run { toPersistentMap(this) },
        "posters" to JSONArray(input.posters.map { toPersistentMap(it) }),
        "textTracks" to JSONArray(input.textTracks.map { toPersistentMap(it) }),
        "drm" to input.drm.firstOrNull()?.run { toPersistentMap(this) },
        "ads" to (input.ads as? SourceImaAds)?.url?.toString(),
        "ssai" to input.ssai?.run { toPersistentMap(this) },
        "thumbnails" to input.thumbnails?.run { toPersistentMap(this) },
        "timeline" to JSONArray(input.timeline.map { toPersistentMap(it) }),
        "offlineContentId" to input.offlineContentId,
        "lowLatency" to input.lowLatency
    )

    /**
     * Only header-based authorization has a JSON form. Null or any other subtype gives null.
     */
    fun toPersistentMap(input: SourceAuthorization?) = when (input) {
        is SourceAuthorizationHeaders -> toPersistentMap(input)
        else -> null
    }

    /**
     * Headers are written as flat name-to-value properties, which is the shape
     * toSourceAuthorization reads back.
     */
    fun toPersistentMap(input: SourceAuthorizationHeaders) = JSONObject().apply {
        for ((name, value) in input.headers) {
            put(name, value)
        }
    }

    /**
     * Comcast and Vualto are matched before the plain Widevine branch. Their reader builds are
     * returned as SourceDrmWidevine, so a Widevine-first order would catch them and drop
     * releasePid, account and token. An unknown subtype gives null.
     */
    fun toPersistentMap(input: SourceDrm) = when (input) {
        is SourceDrmWidevineComcast -> toPersistentMap(input)
        is SourceDrmWidevineVualto -> toPersistentMap(input)
        is SourceDrmWidevine -> toPersistentMap(input)
        is SourceDrmPlayready -> toPersistentMap(input)
        is SourceDrmClearkey -> toPersistentMap(input)
        is SourceDrmFairplay -> toPersistentMap(input)
        is SourceDrmUnrecognized -> toPersistentMap(input)
        else -> null
    }

    /**
     * Keys are written as an array of id/value objects, the form toSourceDrmClearkey feeds back
     * into addKey.
     */
    fun toPersistentMap(input: SourceDrmClearkey) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName,
        "keys" to JSONArray(input.keys.map { jsonObjectOf("id" to it.id, "value" to it.value) })
    )

    fun toPersistentMap(input: SourceDrmFairplay) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName
    )

    /**
     * Authorization is stored under httpRequestHeaders, which is the key the Playready and
     * Widevine readers look up.
     */
    fun toPersistentMap(input: SourceDrmPlayready) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName,
        "licenseServer" to input.licenseServer?.toString(),
        "httpRequestHeaders" to input.authorization?.run { toPersistentMap(this) },
        "provider" to input.provider
    )

    fun toPersistentMap(input: SourceDrmUnrecognized) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName
    )

    fun toPersistentMap(input: SourceDrmWidevine) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName,
        "licenseServer" to input.licenseServer?.toString(),
        "httpRequestHeaders" to input.authorization?.run { toPersistentMap(this) },
        "provider" to input.provider
    )

    /**
     * Adds releasePid, account and token to the Widevine fields. On reading, toSourceDrm routes
     * this back here through the provider value comcast.
     */
    fun toPersistentMap(input: SourceDrmWidevineComcast) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName,
        "licenseServer" to input.licenseServer?.toString(),
        "httpRequestHeaders" to input.authorization?.run { toPersistentMap(this) },
        "provider" to input.provider,
        "releasePid" to input.releasePid,
        "account" to input.account,
        "token" to input.token
    )

    /**
     * Adds token to the Widevine fields. The provider value vualto sends it back to
     * toSourceDrmWidevineVualto.
     */
    fun toPersistentMap(input: SourceDrmWidevineVualto) = jsonObjectOf(
        input.extras,
        "packageName" to input.packageName,
        "licenseServer" to input.licenseServer?.toString(),
        "httpRequestHeaders" to input.authorization?.run { toPersistentMap(this) },
        "provider" to input.provider,
        "token" to input.token
    )

    /**
     * Program times are written by toString in GMT. A time read with an offset therefore comes
     * back as the same instant with a trailing Z.
     */
    fun toPersistentMap(input: SourceMetadata) = jsonObjectOf(
        "title" to input.title,
        "description" to input.description,
        "programStart" to input.programStart?.run { toString(this) },
        "programEnd" to input.programEnd?.run { toString(this) },
        "timeline" to JSONArray(input.timeline.map { toPersistentMap(it) })
    )

    /**
     * url is written through a direct toString with no null check, and toSourcePoster parses it
     * back into a URI.
     */
    fun toPersistentMap(input: SourcePoster) = jsonObjectOf(
        "url" to input.url.toString(),
        "width" to input.width,
        "height" to input.height
    )

    fun toPersistentMap(input: SourceSsai) = when (input) {
        is SourceSsaiGoogleDai -> toPersistentMap(input)
        else -> null
    }

    /**
     * The type value googledai is the discriminator that toSourceSsai matches on reading. The
     * adTagParameters entries become properties of one nested object.
     */
    fun toPersistentMap(input: SourceSsaiGoogleDai) = jsonObjectOf(
        "type" to "googledai",
        "apiKey" to input.apiKey,
        "authToken" to input.authToken,
        "live" to input.live,
        "assetKey" to input.assetKey,
        "contentSourceId" to input.contentSourceId,
        "videoId" to input.videoId,
        "adTagParameters" to jsonObjectOf(input.adTagParameters.entries.map { it.key to it.value })
    )

    /**
     * kind is written with toString and read back by getEnum in toSourceTextTrack. url and
     * mimeType stay null when absent.
     */
    fun toPersistentMap(input: SourceTextTrack) = jsonObjectOf(
        "id" to input.id,
        "kind" to input.kind.toString(),
        "label" to input.label,
        "language" to input.language,
        "default" to input.default,
        "selected" to input.selected,
        "forced" to input.forced,
        "url" to input.url?.toString(),
        "mimeType" to input.mimeType?.toString()
    )

    /**
     * Dispatches on the subtype; any other thumbnails type is written as null.
     */
    fun toPersistentMap(input: SourceThumbnails) = when (input) {
        is SourceThumbnailsStreamOne -> toPersistentMap(input)
        is SourceThumbnailsBackstage -> toPersistentMap(input)
        else -> null
    }

    fun toPersistentMap(input: SourceThumbnailsBackstage) = jsonObjectOf(
        "image" to input.image?.toString(),
        "orientation" to input.orientation.toCamelCaseString(),
        "gridCols" to input.gridCols,
        "frame" to input.frame?.run {
            jsonObjectOf(
                "width" to width,
                "height" to height
            )
        },
        // Time codes win over a plain interval; both share the "interval" key
        "interval" to when {
            // Example: time codes [0, 4, 9] are written as a JSON array even when an interval is
            // also set.
            input.timeCodes.isNotEmpty() -> JSONArray(input.timeCodes)
            // A NaN or infinite interval fails isFinite and is written as null, so only a finite
            // number ever appears here.
            input.interval?.isFinite() == true -> input.interval
            else -> null
        }
    )

    /**
     * imageData goes through encodeBase64, so null stays null and an empty array becomes an empty
     * string. toSourceThumbnailsStreamOne decodes it back.
     */
    fun toPersistentMap(input: SourceThumbnailsStreamOne) = jsonObjectOf(
        "imageSource" to input.imageSource?.toString(),
        "imageType" to input.imageType?.toString(),
        "imageData" to input.imageData.run { encodeBase64(this) },
        "thumbnailWidth" to input.thumbnailWidth,
        "thumbnailHeight" to input.thumbnailHeight,
        "thumbnailPositions" to JSONArray(input.thumbnailPositions.map {
            jsonObjectOf(
                "timePosition" to it.timePosition,
                "coordinateX" to it.coordinateX,
                "coordinateY" to it.coordinateY
            )
        })
    )

    /**
     * The event's extras are passed to jsonObjectOf alongside its fields. This mirrors
     * toSourceTimelineEvent, which stores the whole input JSON as extras.
     */
    fun toPersistentMap(input: SourceTimelineEvent) = jsonObjectOf(
        input.extras,
        "type" to input.type.toCamelCaseString(),
        "name" to input.name,
        "seekType" to input.seekType.toCamelCaseString(),
        "start" to input.start,
        "end" to input.end,
        "skipOffset" to input.skipOffset,
        "clickLink" to input.clickLink?.toString()
    )

    /**
     * The text writer carries the constant type text, and toTextTrack does not read it. The
     * Source-level SourceTextTrack writer omits this tag.
     */
    override fun toPersistentMap(input: TextTrack) = jsonObjectOf(
        "type" to "text",
        "id" to input.id,
        "kind" to input.kind.toString(),
        "label" to input.label,
        "language" to input.language,
        "default" to input.default,
        "selected" to input.selected,
        "forced" to input.forced
    )

    override fun toPersistentMap(input: Thumbnail) = jsonObjectOf(
        "start" to input.start,
        "end" to input.end,
        "url" to input.url?.toString(),
        "mimeType" to input.mimeType,
        "imageData" to input.imageData,
        "width" to input.width,
        "height" to input.height,
        "x" to input.x,
        "y" to input.y,
        "imageWidth" to input.imageWidth,
        "imageHeight" to input.imageHeight
    )

    override fun toPersistentMap(input: TimeRange) = jsonObjectOf(
        "start" to input.start,
        "end" to input.end
    )

    /**
     * played is written through its value property, not as the enum itself.
     */
    override fun toPersistentMap(input: TimelineEvent) = jsonObjectOf(
        "type" to input.type.toCamelCaseString(),
        "start" to input.start,
        "end" to input.end,
        "name" to input.name,
        "played" to input.played.value
    )

    /**
     * Only abrStrategy is converted, with toCamelCaseString. The numeric bounds go out as stored,
     * Int.MAX_VALUE included.
     */
    override fun toPersistentMap(input: TrackRestrictions) = jsonObjectOf(
        "minBitrate" to input.minBitrate,
        "maxBitrate" to input.maxBitrate,
        "minWidth" to input.minWidth,
        "maxWidth" to input.maxWidth,
        "minHeight" to input.minHeight,
        "maxHeight" to input.maxHeight,
        "minFrameRate" to input.minFrameRate,
        "maxFrameRate" to input.maxFrameRate,
        "minChannels" to input.minChannels,
        "maxChannels" to input.maxChannels,
        "audioLanguage" to input.audioLanguage,
        "textLanguage" to input.textLanguage,
        "enableCaptions" to input.enableCaptions,
        "abrStrategy" to input.abrStrategy.toCamelCaseString(),
        "downloadAllTracks" to input.downloadAllTracks
    )

    /**
     * The video writer carries the constant type video, and toVideoTrack ignores it.
     */
    override fun toPersistentMap(input: VideoTrack) = jsonObjectOf(
        "type" to "video",
        "id" to input.id,
        "kind" to input.kind.toString(),
        "label" to input.label,
        "language" to input.language,
        "default" to input.default,
        "selected" to input.selected,
        "width" to input.width,
        "height" to input.height,
        "frameRate" to input.frameRate,
        "bitrate" to input.bitrate,
        "codec" to input.codec
    )

    /**
     * Each restriction keeps the builder default when the key is missing or getEnum returns null.
     */
    override fun toSeekingRestrictions(input: JSONObject) = SeekingRestrictions.Builder().apply {
        contentSeek = input.getEnum<SeekingRestriction>("contentSeek") ?: contentSeek
        advertisementFilter = input.getEnum<TimelineEventPlayed>("advertisementFilter") ?: advertisementFilter
        advertisementSelection = input.getEnum<AdvertisementSelection>("advertisementSelection") ?: advertisementSelection
    }.build()

    /**
     * Reads the shape that toPersistentMap(Source) writes. A malformed url or ads string makes the
     * URI constructor throw URISyntaxException, and nothing here catches it. The whole input is
     * kept as extras, which toPersistentMap(Source) hands back to jsonObjectOf.
     */
    override fun toSource(input: JSONObject) = Source.Builder().apply {
        url = input.getString("url", null)?.run { URI(this) }
        mimeType = input.getString("mimeType", null)?.run { MimeType.parse(this) }
        metadata = input.getObject("metadata") { toSourceMetadata(it) }
        posters.addAll(input.getObjectArray("posters") { toSourcePoster(it) })
        textTracks.addAll(input.getObjectArray("textTracks") { toSourceTextTrack(it) })
        // A single drm object is read and added only when toSourceDrm yields a value, so the drm
        // list holds at most one entry from JSON.
        input.getObject("drm") { toSourceDrm(it) }?.let { drm.add(it) }
        // Only a URL string is read for ads, and it always becomes a SourceImaAds.
        input.getString("ads", null)?.let {
            ads = SourceImaAds.Builder().apply { url = URI(it) }.build()
        }
        ssai = input.getObject("ssai") { toSourceSsai(it) }
        thumbnails = input.getObject("thumbnails") { toSourceThumbnails(it) }
        offlineContentId = input.getString("offlineContentId", null)
        lowLatency = input.getBoolean("lowLatency", false)
        timeline.addAll(input.getObjectArray("timeline") { toSourceTimelineEvent(it) })
        extras = input
    }.build()

    /**
     * Every property of the object becomes a header, and optString turns a non-string value into
     * its string form. An empty object yields headers with no entries.
     */
    fun toSourceAuthorization(input: JSONObject): SourceAuthorization {
        return SourceAuthorizationHeaders.Builder().apply {
            for (name in input.keys()) {
                headers[name] = input.optString(name)
            }
        }.build()
    }

    /**
     * The strings are matched exactly. A provider spelled Comcast with a capital letter falls to
     * the else branch and yields plain SourceDrmWidevine.
     */
    fun toSourceDrm(input: JSONObject): SourceDrm? {
        // Within Widevine the "provider" string picks the subclass. Any other packageName yields an
        // unrecognized DRM that keeps the raw JSON in extras; an absent one throws.
        return when (input.getString("packageName", null)) {
            "com.widevine.alpha" -> when (input.getString("provider", null)) {
                "comcast" -> toSourceDrmWidevineComcast(input)
                "vualto" -> toSourceDrmWidevineVualto(input)
                else -> toSourceDrmWidevine(input)
            }
            "com.microsoft.playready" -> toSourceDrmPlayready(input)
            "com.apple.fps" -> toSourceDrmFairplay(input)
            "org.w3.clearkey" -> toSourceDrmClearkey(input)
            else -> toSourceDrmUnrecognized(input)
        }
    }

    /**
     * Each keys entry is passed through as the raw object. A missing id or value relies on
     * getString's empty-string default rather than failing.
     */
    fun toSourceDrmClearkey(input: JSONObject) = SourceDrmClearkey.Builder().apply {
        input.getObjectArray("keys") { it }.forEach { addKey(it.getString("id", "")!!, it.getString("value", "")!!) }
        extras = input
    }.build()

    /**
     * licenseServer and provider are the only fields read. Everything else, packageName included,
     * stays in the raw input kept as extras.
     */
    fun toSourceDrmFairplay(input: JSONObject) = SourceDrmFairplay.Builder().apply {
        licenseServer = input.getString("licenseServer", null)?.run { URI(this) }
        provider = input.getString("provider", null)
        extras = input
    }.build()

    fun toSourceDrmPlayready(input: JSONObject) = SourceDrmPlayready.Builder().apply {
        licenseServer = input.getString("licenseServer", null)?.run { URI(this) }
        authorization = input.getObject("httpRequestHeaders") { toSourceAuthorization(it) }
        provider = input.getString("provider", null)
        extras = input
    }.build()

    /**
     * packageName is copied as given, so the writer can put the same value back.
     */
    fun toSourceDrmUnrecognized(input: JSONObject) = SourceDrmUnrecognized.Builder().apply {
        packageName = input.getString("packageName", null)
        extras = input
    }.build()

    fun toSourceDrmWidevine(input: JSONObject) = SourceDrmWidevine.Builder().apply {
        licenseServer = input.getString("licenseServer", null)?.run { URI(this) }
        authorization = input.getObject("httpRequestHeaders") { toSourceAuthorization(it) }
        provider = input.getString("provider", null)
        extras = input
    }.build()

    /**
     * The declared SourceDrmWidevine return type lets this branch sit beside toSourceDrmWidevine
     * in toSourceDrm's nested when.
     */
    fun toSourceDrmWidevineComcast(input: JSONObject): SourceDrmWidevine = SourceDrmWidevineComcast.Builder().apply {
        licenseServer = input.getString("licenseServer", null)?.run { URI(this) }
        authorization = input.getObject("httpRequestHeaders") { toSourceAuthorization(it) }
        provider = input.getString("provider", null)
        releasePid = input.getString("releasePid", null)
        account = input.getString("account", null)
        token = input.getString("token", null)
        extras = input
    }.build()

    fun toSourceDrmWidevineVualto(input: JSONObject): SourceDrmWidevine = SourceDrmWidevineVualto.Builder().apply {
        licenseServer = input.getString("licenseServer", null)?.run { URI(this) }
        authorization = input.getObject("httpRequestHeaders") { toSourceAuthorization(it) }
        provider = input.getString("provider", null)
        token = input.getString("token", null)
        extras = input
    }.build()

    /**
     * Program times pass through toDate. An unparseable string becomes null instead of failing the
     * whole metadata object.
     */
    override fun toSourceMetadata(input: JSONObject) = SourceMetadata.Builder().apply {
        title = input.getString("title", null)
        description = input.getString("description", null)
        programStart = input.getString("programStart", null)?.run { toDate(this) }
        programEnd = input.getString("programEnd", null)?.run { toDate(this) }
        timeline.addAll(input.getObjectArray("timeline") { toSourceTimelineEvent(it) })
    }.build()

    /**
     * A missing url leaves the poster's url null, and the size defaults to 0 by 0.
     */
    fun toSourcePoster(input: JSONObject) = SourcePoster.Builder().apply {
        url = input.getString("url", null)?.run { URI(this) }
        width = input.getInt("width", 0)
        height = input.getInt("height", 0)
    }.build()

    /**
     * Only the type googledai is recognized. Anything else, including a missing type, gives null.
     */
    fun toSourceSsai(input: JSONObject) = when (input.getString("type", null)) {
        "googledai" -> toSourceSsaiGoogleDai(input)
        else -> null
    }

    fun toSourceSsaiGoogleDai(input: JSONObject): SourceSsai? = SourceSsaiGoogleDai.Builder().apply {
        apiKey = input.getString("apiKey", null)
        authToken = input.getString("authToken", null)
        assetKey = input.getString("assetKey", null)
        contentSourceId = input.getString("contentSourceId", null)
        videoId = input.getString("videoId", null)
        // withKeys maps each adTagParameters property through getString with an empty-string
        // default. When withKeys yields null, nothing is added.
        input.withKeys("adTagParameters") { json, key -> json.getString(key, "")!! }?.let { adTagParameters.putAll(it) }
        // This line has to come after assetKey is set. Without a live key, live is true exactly
        // when assetKey is non-empty: assetKey abc gives true, and an absent or empty one gives
        // false.
        live = input.getBoolean("live", !assetKey.isNullOrEmpty())
    }.build()

    fun toSourceTextTrack(input: JSONObject) = SourceTextTrack.Builder().apply {
        id = input.getString("id", null)
        kind = input.getEnum<TrackKind>("kind") ?: TrackKind.UNDEFINED
        label = input.getString("label", null)
        language = input.getString("language", null)
        default = input.getBoolean("default", false)
        selected = input.getBoolean("selected", false)
        forced = input.getBoolean("forced", false)
        url = input.getString("url", null)?.run { URI(this) }
        mimeType = input.getString("mimeType", null)?.run { MimeType.parse(this) }
    }.build()

    /**
     * Missing position fields read as zero.
     */
    fun toSourceThumbnailPosition(input: JSONObject) = SourceThumbnailPosition.Builder().apply {
        timePosition = input.getDouble("timePosition", 0.0)
        coordinateX = input.getInt("coordinateX", 0)
        coordinateY = input.getInt("coordinateY", 0)
    }.build()

    /**
     * thumbnailPositions is checked first, so an object holding both keys is read as StreamOne.
     * With neither key the result is null.
     */
    fun toSourceThumbnails(input: JSONObject) = when {
        input.has("thumbnailPositions") -> toSourceThumbnailsStreamOne(input)
        input.has("interval") -> toSourceThumbnailsBackstage(input)
        else -> null
    }

    fun toSourceThumbnailsBackstage(input: JSONObject) = SourceThumbnailsBackstage.Builder().apply {
        image = input.getString("image", null)?.run { URI(this) }
        orientation = input.getEnum<SourceThumbnailOrientation>("orientation")
        // The grid defaults to one column when gridCols is missing.
        gridCols = input.getInt("gridCols", 1)
        frame = input.getObject("frame") { toSourceThumbnailsBackstageFrame(it) }
        // The NaN default flags a missing or non-numeric interval for the check below. Example:
        // interval 10 keeps 10.0 and no timeCodes, while interval [0, 4, 9] leaves NaN, so
        // timeCodes becomes [0.0, 4.0, 9.0].
        interval = input.getDouble("interval", Double.NaN)
        // A non-numeric "interval" holds the list of time codes instead
        if (interval?.isNaN() ?: true) {
            timeCodes = input.getDoubleArray("interval").toMutableList()
        }
    }.build()

    /**
     * Missing frame dimensions read as 0.
     */
    fun toSourceThumbnailsBackstageFrame(input: JSONObject) = SourceThumbnailSize(
        width = input.getInt("width", 0),
        height = input.getInt("height", 0)
    )

    fun toSourceThumbnailsStreamOne(input: JSONObject) = SourceThumbnailsStreamOne.Builder().apply {
        imageSource = input.getString("imageSource", null)?.run { URI(this) }
        imageType = input.getString("imageType", null)?.run { MimeType.parse(this) }
        // imageData is Base64 text decoded by decodeBase64. An empty string gives an empty array,
        // and malformed text makes Base64.decode throw IllegalArgumentException.
        imageData = input.getString("imageData", null)?.run { decodeBase64(this) }
        thumbnailWidth = input.getInt("thumbnailWidth", 0)
        thumbnailHeight = input.getInt("thumbnailHeight", 0)
        thumbnailPositions.addAll(input.getObjectArray("thumbnailPositions") { toSourceThumbnailPosition(it) })
    }.build()

    fun toSourceTimelineEvent(input: JSONObject) = SourceTimelineEvent.Builder().apply {
        // type keeps the builder default when the key is missing or getEnum yields null.
        type = input.getEnum<SourceTimelineEventType>("type") ?: type
        name = input.getString("name", null)
        seekType = input.getEnum<SeekType>("seekType") ?: SeekType.CURRENT_TIME
        start = input.getDouble("start", 0.0)
        end = input.getDouble("end", 0.0)
        // takeIf turns NaN, the missing-key default, and any infinity into null, so a skip offset
        // is either finite or absent.
        skipOffset = input.getDouble("skipOffset", Double.NaN).takeIf { it.isFinite() }
        clickLink = input.getString("clickLink", null)?.run { URI(this) }
        extras = input
    }.build()

    /**
     * Always formats in GMT with a literal Z, so the output parses back through the first
     * dateParsers entry.
     */
    fun toString(input: Date): String = isoFormatGmt.format(input)

    /**
     * Uses the same defaults as toAudioTrack, plus a forced flag that defaults to false. It reads
     * no url or mimeType.
     */
    override fun toTextTrack(input: JSONObject) = TextTrack.Builder().apply {
        id = input.getString("id", null)
        kind = input.getEnum<TrackKind>("kind") ?: TrackKind.UNDEFINED
        label = input.getString("label", null)
        language = input.getString("language", null)
        default = input.getBoolean("default", false)
        selected = input.getBoolean("selected", false)
        forced = input.getBoolean("forced", false)
    }.build()

    /**
     * Minimums default to 0 and maximums to Int.MAX_VALUE, so an empty object yields bounds
     * spanning the whole non-negative Int range. ABR falls back to BANDWIDTH.
     */
    override fun toTrackRestrictions(input: JSONObject) = TrackRestrictions.Builder().apply {
        minBitrate = input.getInt("minBitrate", 0)
        maxBitrate = input.getInt("maxBitrate", Int.MAX_VALUE)
        minWidth = input.getInt("minWidth", 0)
        maxWidth = input.getInt("maxWidth", Int.MAX_VALUE)
        minHeight = input.getInt("minHeight", 0)
        maxHeight = input.getInt("maxHeight", Int.MAX_VALUE)
        minFrameRate = input.getInt("minFrameRate", 0)
        maxFrameRate = input.getInt("maxFrameRate", Int.MAX_VALUE)
        minChannels = input.getInt("minChannels", 0)
        maxChannels = input.getInt("maxChannels", Int.MAX_VALUE)
        audioLanguage = input.getString("audioLanguage", null)
        textLanguage = input.getString("textLanguage", null)
        enableCaptions = input.getBoolean("enableCaptions", false)
        abrStrategy = input.getEnum<AbrStrategy>("abrStrategy") ?: AbrStrategy.BANDWIDTH
        downloadAllTracks = input.getBoolean("downloadAllTracks", false)
    }.build()

    /**
     * Uses the same defaults as toAudioTrack. Width, height, frame rate and bitrate are read as
     * Int values that default to 0.
     */
    override fun toVideoTrack(input: JSONObject) = VideoTrack.Builder().apply {
        id = input.getString("id", null)
        kind = input.getEnum<TrackKind>("kind") ?: TrackKind.UNDEFINED
        label = input.getString("label", null)
        language = input.getString("language", null)
        default = input.getBoolean("default", false)
        selected = input.getBoolean("selected", false)
        width = input.getInt("width", 0)
        height = input.getInt("height", 0)
        frameRate = input.getInt("frameRate", 0)
        bitrate = input.getInt("bitrate", 0)
        codec = input.getString("codec", null)
    }.build()

}
