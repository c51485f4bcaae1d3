/*
 * Checks the configured factory in three ways: which engine each bridge configuration builds, how
 * a page's DRM configuration becomes a source DRM, and how an overridden license callback fetches
 * its license. The class's own factory has an NPAW account and is cast to the ExoPlayer factory,
 * so newPlayer plays through that engine. Shared components are reached by invoking the factory's
 * private getSharedComponents with the application, which is how the user agent and DRM provider
 * are read. DRM configurations go through SourceParser as page JSON.
 */
package com.drabelix.tvbridge

import com.drabelix.player.base.PlayerFactoryBase
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorizationHeaders
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceDrmPlayready
import com.drabelix.player.base.SourceDrmWidevine
import com.drabelix.player.exoplayer.DefaultSharedComponents
import com.drabelix.player.exoplayer.PlayerFactoryExoPlayer
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runUntil
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.global.utils.PlayerFactoryConfigured
import com.drabelix.tvbridge.global.utils.PlayerFactoryVersion
import com.drabelix.tvbridge.global.utils.SourceDrmOverridden
import com.drabelix.tvbridge.webview.parser.SourceParser
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI

/** The player engines that the configuration chooses, and the DRM that the page asks for. */
@RunWith(RobolectricTestRunner::class)
class EnginesAndDrmTest : PlayerTestBase() {
    /**
     * The cast holds only because this configuration builds an ExoPlayer factory, whose engine
     * name is checked below as "Exoplayer".
     */
    override val factory = PlayerFactoryConfigured.buildFactory(BridgeConfig().apply { npawAccount = "account" }) as PlayerFactoryExoPlayer

    /**
     * getSharedComponents is private, so it is called by reflection on the ExoPlayer factory class
     * with the application context.
     */
    private fun sharedComponents(factory: PlayerFactoryBase) = PlayerFactoryExoPlayer::class.java
        .getDeclaredMethod("getSharedComponents", android.content.Context::class.java)
        .apply { isAccessible = true }.invoke(factory, RuntimeEnvironment.getApplication()) as DefaultSharedComponents

    /**
     * singleOrNull gives null both when there is no DRM and when there is more than one.
     */
    private fun drmOf(config: String): SourceDrm? =
        SourceParser.stringToJson("""{"streamUrl":"${server.url("/media/dash/manifest.mpd")}","drmConfig":$config}""")!!.drm.singleOrNull()

    @Test
    fun theConfigurationChoosesTheEngine() {
        // With only an app name set, the plain ExoPlayer engine is expected.
        val exo = PlayerFactoryConfigured.buildFactory(BridgeConfig().apply { playerAppName = "Portal" })
        assertEquals("exoplayer", PlayerFactoryVersion.from(exo).engineName)
        // The user agent must begin with the configured app name and 1.0, followed by a
        // parenthesised part.
        assertTrue(sharedComponents(exo).userAgent.startsWith("Portal/1.0 ("))
        // The factory with an NPAW account reports "Exoplayer", unlike the "exoplayer" of the
        // plain one, so the two can be told apart.
        assertEquals("Exoplayer", PlayerFactoryVersion.from(factory).engineName)
        // A theoLicense chooses the engine even when an NPAW account is also set.
        val theo = PlayerFactoryConfigured.buildFactory(BridgeConfig().apply { theoLicense = "licence"; npawAccount = "account" })
        assertEquals("THEOPlayer", PlayerFactoryVersion.from(theo).engineName)
        // Only the factories built here are released here; the class's own factory is released by
        // the base class.
        listOf(exo, theo).forEach { it.release() }
    }

    @Test
    fun theNpawEngineTitlesTheVideoFromItsAnalyticsSettings() {
        val player = newPlayer().loadAndWait(Source {
            url = URI(server.url("/media/progressive.mp4"))
            // Only the entry whose integration is youbora supplies the title, and the other
            // entry's title is ignored.
            extras = JSONObject("""{"analytics":[{"integration":"youbora","content.title":"Big Buck"},{"integration":"other","content.title":"no"}]}""")
        }, play = true)
        // The title ends up in the source metadata that the player exposes.
        assertEquals("Big Buck", player.source?.metadata?.title)
        runUntil(message = "playing") { player.currentTime > 0 }
        assertTrue(server.requests.isNotEmpty())
    }

    @Test
    fun drmConfigChoosesTheSchemeAndItsLicenseServer() {
        // A scheme given by name with a license URL and custom data, and no callback override,
        // gives a Widevine DRM.
        val widevine = drmOf("""{"drmSchemeUuid":"widevine","drmLicenseUrl":"http://lic.example/wv","overrideDrmCallback":false,"drmCustomData":{"X-Token":"t"}}""") as SourceDrmWidevine
        assertEquals(URI("http://lic.example/wv"), widevine.licenseServer)
        // drmCustomData entries become authorization headers for the license request.
        assertEquals("t", (widevine.authorization as SourceAuthorizationHeaders).headers["X-Token"])
        // The PlayReady scheme given by UUID without a license URL leaves licenseServer null.
        val playready = drmOf("""{"drmSchemeUuid":"${SourceParser.PLAYREADY_UUID}","overrideDrmCallback":false}""")
        assertTrue(playready is SourceDrmPlayready && playready.licenseServer == null)
        // An unsupported scheme gives no DRM.
        assertNull(drmOf("""{"drmSchemeUuid":"fairplay","overrideDrmCallback":false}"""))
        // Without overrideDrmCallback, the scheme name alone still gives a Widevine DRM.
        assertTrue(drmOf("""{"drmSchemeUuid":"widevine"}""") is SourceDrmWidevine)
        // With overrideDrmCallback true, the DRM comes back as SourceDrmOverridden, carrying the
        // Widevine key system name.
        assertEquals("com.widevine.alpha", (drmOf("""{"drmSchemeUuid":"${SourceParser.WIDEVINE_UUID}","overrideDrmCallback":true}""") as SourceDrmOverridden).packageName)
    }

    @Test
    fun anOverriddenLicenseIsFetchedWithTheChallengeInTheQuery() {
        // The route answers /license whatever the query is, because routing matches the path only.
        server.routes["/license"] = { MockResponse().setBody("""{"getWidevineLicenseResponse":{"license":"BwgJ"}}""") }
        // The license URL already has a query, so the challenge must be added to it rather than
        // replace it.
        val drm = drmOf("""{"drmSchemeUuid":"widevine","drmLicenseUrl":"${server.url("/license?tenant=a")}","overrideDrmCallback":true}""")!!
        val exo = PlayerFactoryConfigured.buildFactory(BridgeConfig())
        val components = sharedComponents(exo)
        // The session manager is built straight from the shared DRM provider without loading
        // anything; the content URL is only passed in.
        val manager = components.drmProvider.buildDrmSessionManager(components.dataSourceFactory, Source { url = URI("http://cdn.example/v.mpd") }, drm)
        // The callback is private to DefaultDrmSessionManager, so it is read by reflection to
        // drive key requests directly.
        val callback = DefaultDrmSessionManager::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(manager) as MediaDrmCallback
        // The key request's own license URL is empty, so reaching /license shows the configured
        // URL was used.
        val keyRequest = ExoMediaDrm.KeyRequest(byteArrayOf(1, 2, 3), "")
        // The license field of the JSON reply is expected back as the key response bytes.
        assertArrayEquals(byteArrayOf(7, 8, 9), callback.executeKeyRequest(C.WIDEVINE_UUID, keyRequest))
        val request = server.requests.last()
        // The license is fetched with GET, with the challenge carried in the query rather than in
        // a body.
        assertEquals("GET", request.method)
        // The original tenant parameter is kept, and the challenge is added as _widevineChallenge
        // in encoded form.
        assertEquals(listOf("a", "AQID"), listOf("tenant", "_widevineChallenge").map { request.requestUrl!!.queryParameter(it) })
        // A failed request gives no license rather than an error.
        server.routes["/license"] = { MockResponse().setResponseCode(500) }
        // Same callback and same request; only the route's answer changed, so the empty result
        // comes from the 500.
        assertEquals(0, callback.executeKeyRequest(C.WIDEVINE_UUID, keyRequest).size)
        // Released here because it was built in this test, apart from the class's own factory.
        exo.release()
    }
}
