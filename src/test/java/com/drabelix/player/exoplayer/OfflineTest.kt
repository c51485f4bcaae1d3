/*
 * Drives the offline service against the local media server. A DASH film with a poster and Dutch
 * subtitles is queued for download. Its task is then polled through getDownloads until it reaches
 * the wanted state. Downloads run in a service that the app only asks the system to start, so the
 * waits call runStartedServices to run it. The first test clears the recorded requests after the
 * download and then plays the same content id again, so any chunk request after that point means
 * playback did not come from the cache.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.DownloadState
import com.drabelix.player.base.DownloadTask
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourcePoster
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runStartedServices
import com.drabelix.testing.runUntil
import com.drabelix.testing.useUnmeteredNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class OfflineTest : PlayerTestBase() {
    /**
     * Lazy so the network is made unmetered before the offline service is first built from the
     * activity that the base class sets up.
     */
    private val offline by lazy { useUnmeteredNetwork(activity); factory.getOfflineService(activity) }

    private fun film(id: String) = Source {
        url = URI(server.url("/media/dash/manifest.mpd"))
        mimeType = ManifestDash.mimeType
        offlineContentId = id
        posters.add(SourcePoster { url = URI(server.url("/media/ad.mp4")); width = 64; height = 36 })
        textTracks.add(SourceTextTrack { language = "nl"; url = URI(server.url("/media/subs_nl.vtt")); mimeType = SubtitleVtt.mimeType })
    }

    /**
     * Null until the service lists a task with that content id, so the waits below read a missing
     * task as not yet there.
     */
    private fun task(id: String): DownloadTask? = offline.getDownloads().firstOrNull { it.contentId == id }

    @Test
    fun aDownloadPlaysFromTheCache() {
        offline.downloadItem(film("film"), TrackRestrictions.Builder().apply { textLanguage = "nl" }.build())
        // Twice the default wait of runUntil, for the whole download, including the poster and
        // subtitles.
        runUntil(20_000, "download completed") { runStartedServices(); task("film")?.state == DownloadState.COMPLETED }
        // The subtitles, the poster and the last video chunk must all have been fetched, so the
        // download covered the side files as well as the media.
        assertTrue(server.paths().containsAll(listOf("/media/subs_nl.vtt", "/media/ad.mp4", "/media/dash/chunk-stream0-00003.m4s")))
        assertEquals(1.0, task("film")!!.progress, 0.0)

        server.requests.clear()
        val player = newPlayer().loadAndWait(film("film"), play = true)
        runUntil(message = "ended") { player.ended }
        assertNull(player.error)
        assertTrue("played from the cache: ${server.paths()}", server.paths().none { it.contains("chunk") })
    }

    @Test
    fun downloadsArePausedResumedAndDeleted() {
        val offlineEvents = mutableListOf<String>()
        offline.addEventListener(Event.ALL, EventListener { offlineEvents += it.eventName })
        // Each media body is held 300 ms so the download is still in progress when it is paused.
        // The delay is set back to 0 after resume so it can complete in time.
        server.mediaDelayMs = 300
        offline.downloadItem(film("slow"), TrackRestrictions.DEFAULT)
        runUntil(message = "download started") { runStartedServices(); task("slow")?.state == DownloadState.IN_PROGRESS }
        offline.pause("slow")
        // A paused download is expected to show as IDLE.
        runUntil(message = "paused") { task("slow")?.state == DownloadState.IDLE }
        offline.resume("slow")
        server.mediaDelayMs = 0
        runUntil(20_000, "completed") { task("slow")?.state == DownloadState.COMPLETED }
        offline.deleteItem("slow")
        // Deleting ends the task in CANCELLED, and task must still find it for its state to be
        // read.
        runUntil(message = "deleted") { task("slow")?.state == DownloadState.CANCELLED }
        // Both download and offline service events must have reached the listener that was
        // registered for every event.
        assertTrue(offlineEvents.containsAll(listOf("download", "offlineservice")))
    }

    @Test
    fun aDownloadWhoseManifestIsMissingFails() {
        // The manifest request falls through the routes to the resource lookup, and the test
        // relies on it finding nothing, so the answer is a 404.
        offline.downloadItem(Source { url = URI(server.url("/missing.mpd")); mimeType = ManifestDash.mimeType; offlineContentId = "gone" }, TrackRestrictions.DEFAULT)
        runUntil(message = "failed") { task("gone")?.state == DownloadState.FAILED }
        assertTrue(task("gone")!!.failedReason != null)
    }
}
