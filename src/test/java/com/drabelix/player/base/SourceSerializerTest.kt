/*
 * Round-trip tests for DefaultSourceSerializer and the player's format checks. Each value is
 * turned into a persistent map and read back, then compared with equals. For sources, the map is
 * also printed and parsed as JSON text in between. The supported-formats test asks the format tree
 * questions both through the builder and through JSON, then checks that a copy made from its JSON
 * prints the same.
 */
package com.drabelix.player.base

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SourceSerializerTest {
    private val serializer = DefaultSourceSerializer()

    /**
     * Printing and parsing the map again means only what survives as JSON text reaches toSource,
     * not the live objects inside the map.
     */
    private fun roundTrip(source: Source) = serializer.toSource(JSONObject(serializer.toPersistentMap(source).toString()))

    @Test
    fun sourceSurvivesJsonRoundTrip() {
        // Every nested block is filled, so one round trip covers DRM with header authorization,
        // ads, SSAI with extra parameters, thumbnails, metadata, posters, text tracks and an ad
        // break on the timeline.
        val source = Source {
            url = URI("https://cdn.test/a.mpd")
            mimeType = ManifestDash.mimeType
            lowLatency = true
            drm.add(SourceDrmWidevine {
                licenseServer = URI("https://drm.test/wv")
                authorization = SourceAuthorizationHeaders { headers["X-Token"] = "t" }
            })
            ads = SourceImaAds { url = URI("https://ads.test/vast.xml") }
            ssai = SourceSsaiGoogleDai { videoId = "v"; contentSourceId = "c"; adTagParameters["ppid"] = "42" }
            thumbnails = SourceThumbnailsBackstage {
                image = URI("https://cdn.test/sprite.jpg")
                orientation = SourceThumbnailOrientation.VERTICAL
                frame = SourceThumbnailSize(160, 90)
                interval = 10.0
            }
            metadata = SourceMetadata {
                title = "Film"
                timeline.add(SourceTimelineEvent { name = "Intro"; start = 0.0; end = 30.0 })
            }
            posters.add(SourcePoster { url = URI("https://cdn.test/p.jpg"); width = 320; height = 180 })
            textTracks.add(SourceTextTrack {
                language = "nl"; kind = TrackKind.SUBTITLES; selected = true
                url = URI("https://cdn.test/nl.vtt"); mimeType = SubtitleVtt.mimeType
            })
            timeline.add(SourceTimelineEvent { type = SourceTimelineEventType.ADVERTISEMENT; start = 60.0; end = 90.0; skipOffset = 5.0 })
        }
        // writeObject throws NotSerializableException if any nested part is not Serializable; the
        // bytes themselves are thrown away.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(source)
        val copy = roundTrip(source)
        // Both sides are rebuilt with thumbnails cleared for the whole-source equality check; the
        // thumbnails are compared by orientation, frame and interval on the next lines.
        assertEquals(source.buildUpon().apply { thumbnails = null }.build(), copy.buildUpon().apply { thumbnails = null }.build())
        val sprite = copy.thumbnails as SourceThumbnailsBackstage
        assertEquals(listOf(SourceThumbnailOrientation.VERTICAL, SourceThumbnailSize(160, 90), 10.0), listOf(sprite.orientation, sprite.frame, sprite.interval))
        // The SSAI ad tag parameters must come back as a plain string map, {"ppid": "42"}.
        assertEquals(mapOf("ppid" to "42"), (copy.ssai as SourceSsaiGoogleDai).adTagParameters)
        assertTrue(copy.textTracks.single().selected)
    }

    @Test
    fun clearKeyAndUnknownDrmAreReadBack() {
        // ClearKey entries come back as a list of key-id and key pairs.
        val clearKey = roundTrip(Source { drm.add(SourceDrmClearkey { addKey("kid", "key") }) }).drm.single()
        assertEquals(listOf(SourceDrmClearkeyKey("kid", "key")), (clearKey as SourceDrmClearkey).keys)
        // A DRM system the serializer does not recognise keeps its package name through the round
        // trip.
        val unknown = roundTrip(Source { drm.add(SourceDrmUnrecognized("com.other.drm")) }).drm.single()
        assertEquals("com.other.drm", unknown.packageName)
    }

    @Test
    fun trackRestrictionsAndTweaksRoundTrip() {
        val restrictions = TrackRestrictions.Builder().apply { maxHeight = 720; abrStrategy = AbrStrategy.QUALITY; textLanguage = "en" }.build()
        // The restrictions and the tweaks go through the map form only, with no JSON text step.
        assertEquals(restrictions, serializer.toTrackRestrictions(serializer.toPersistentMap(restrictions)))
        val tweaks = PerformanceTweaks { aheadBuffer = 12_000.0 }
        assertEquals(tweaks, serializer.toPerformanceTweaks(serializer.toPersistentMap(tweaks)))
        // Shows that the equality above means something: changing aheadBuffer alone makes the
        // tweaks differ from DEFAULT.
        assertFalse(tweaks == PerformanceTweaks.DEFAULT)
    }

    @Test
    fun supportedFormatsAnswerAndRoundTrip() {
        // The format tree nests: each manifest type registers its own codecs, resolutions,
        // subtitle types and DRM systems, each with its own offline flag.
        val formats = SupportedFormats {
            ManifestDash.register(this) {
                offline = true
                registerResolutions(1920, 1080)
                video.add(Codec.VIDEO_H264)
                audio.add(Codec.AUDIO_AAC)
                SubtitleVtt.register(this)
                DrmWidevine.register(this) { offline = true }
            }
            ManifestHls.register(this) { video.add(Codec.VIDEO_H265) }
        }
        // Matches because DASH with offline on lists H.264 and the Widevine DRM, which is also
        // registered with offline on.
        assertTrue(formats.isSupported { type = ManifestDash.mimeType; video = Codec.VIDEO_H264; drm = DrmWidevine.packageName; offline = true })
        // HLS was registered without offline, so an offline query for it fails.
        assertFalse(formats.isSupported { type = ManifestHls.mimeType; offline = true })
        // VP9 is not in the DASH video list.
        assertFalse(formats.isSupported { type = ManifestDash.mimeType; video = Codec.VIDEO_VP9 })
        // Only the VTT subtitle type is registered under DASH, so a TTML query fails.
        assertFalse(formats.isSupported { type = ManifestDash.mimeType; text = SubtitleTtml.mimeType })
        // The JSON form of the query uses the HLS MIME type and the codec name "h265", which HLS
        // lists.
        assertTrue(formats.isSupported(JSONObject("""{"type":"application/vnd.apple.mpegurl","video":"h265"}""")))
        val copy = SupportedFormats.fromJsonTree(JSONObject(formats.toJson().toString()))
        // Comparing the printed JSON checks that the copy keeps every entry; the next line checks
        // that the copy holds typed codecs and not just strings.
        assertEquals(formats.toJson().toString(), copy!!.toJson().toString())
        assertEquals(listOf(Codec.VIDEO_H264), copy.manifest.first().video)
    }
}
