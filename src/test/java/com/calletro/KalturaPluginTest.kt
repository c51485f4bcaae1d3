package com.calletro

import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.kaltura.config.PlayableDataParser
import com.drabelix.testing.startAppSdk
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Kaltura player plug-in's start from its configuration, and the entries that it plays. */
@RunWith(RobolectricTestRunner::class)
class KalturaPluginTest {
    @Before
    fun start() = startAppSdk(RuntimeEnvironment.getApplication())

    private fun plugin(configuration: String): KalturaPlayerPlugin {
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, configuration))
        return KalturaPlayerPlugin.instance!!
    }

    @Test
    fun thePluginStartsTheSdkFromItsConfiguration() {
        val plugin = plugin("""{"partner_id":"4711","server_url_ott":"http://ott.test/api/","player_type":"ott","ks_storage_key":"user.ks","use_ott_formats":true,"is_autofit_enabled":0}""")
        assertEquals(4711, plugin.partnerId)
        assertEquals(KalturaPlayer.Type.ott, plugin.type)
        assertEquals("user.ks", plugin.ksStorageKey)
        assertTrue(plugin.useOTTFormats)
        assertFalse(plugin.isAutoFitEnabled)
        assertEquals("http://ott.test/api/", KalturaOttPlayer.partner!!.serverUrl)
        assertEquals(4711, KalturaOttPlayer.partner!!.partnerId)
    }

    @Test
    fun entriesGiveTheirIdSourceLiveResumeTimeOttFormatsAndAds() {
        plugin("""{"player_type":"ott","use_ott_formats":true}""")
        val vod = PlayableDataParser.parse(hashMapOf(
            "content" to hashMapOf("src" to "https://cdn.test/p/1/entryId/0_abc/format/a.m3u8"),
            "extensions" to hashMapOf("resumeTime" to 12.5, "Kaltura" to hashMapOf("OTT" to hashMapOf("mediaId" to "991", "formats" to "HD,SD")),
                "video_ads" to listOf(mapOf("offset" to 90, "ad_url" to "https://ads.test/vast"), mapOf("offset" to "postroll", "ad_url" to "https://ads.test/post")))))
        assertEquals("991", vod.entryId)
        assertEquals("0_abc", vod.sources!!.single().id)
        assertEquals(listOf("HD", "SD"), vod.formats)
        assertEquals(12L, vod.startPosition)
        assertFalse(vod.isLive)
        assertTrue(vod.adsResponse!!, vod.adsResponse!!.contains("timeOffset=\"00:01:30.000\"") && vod.adsResponse!!.contains("timeOffset=\"end\""))
        assertNull(vod.adUrl)

        val live = PlayableDataParser.parse(hashMapOf("id" to 42.0, "extensions" to hashMapOf("live" to true, "video_ads" to "https://ads.test/vmap")))
        assertEquals("42", live.entryId)
        assertTrue(live.isLive)
        assertEquals("https://ads.test/vmap", live.adUrl)
    }
}
