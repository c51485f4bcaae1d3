/*
 * Checks that a playing source can move into a background playback session with a media
 * notification and come back to the foreground. The notification title comes from the source
 * metadata, a PAUSE broadcast pauses the player, and casting back to NONE keeps the same source
 * loaded.
 */
package com.drabelix.player.exoplayer

import android.app.NotificationManager
import android.content.Intent
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runStartedServices
import com.drabelix.testing.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : PlayerTestBase() {
    @Test
    fun playbackMovesToTheBackgroundSessionAndBack() {
        val player = newPlayer().loadAndWait(Source {
            url = URI(server.url("/media/dash/manifest.mpd")); mimeType = ManifestDash.mimeType
            metadata = SourceMetadata { title = "Film" }
        }, play = true)
        runUntil(message = "playing") { player.playing }
        // Background playback is entered through the casting API, and castingstarted confirms the
        // switch.
        player.castToDevice(CastingType.BACKGROUND)
        runUntil(message = "in background") { player.castingType == CastingType.BACKGROUND && "castingstarted" in events }
        // Runs the services started by the switch so their notification is posted before the
        // notification manager is inspected.
        runStartedServices()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.isNotEmpty())
        assertEquals("Film", notifications.last().extras.getCharSequence("android.title").toString())

        // The package is set so the broadcast is delivered only inside this app, where the
        // player's receiver handles the pause action.
        activity.sendBroadcast(Intent("com.drabelix.player.action.PAUSE").setPackage(activity.packageName))
        runUntil(message = "paused from the notification") { player.paused }

        player.castToDevice(CastingType.NONE)
        runUntil(message = "back in the foreground") { player.castingType == CastingType.NONE && "castingended" in events }
        // The source survives the round trip to the background and back.
        assertEquals("/media/dash/manifest.mpd", player.state.source?.url?.path)
    }
}
