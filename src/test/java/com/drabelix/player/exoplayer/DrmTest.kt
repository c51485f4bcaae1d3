/*
 * Checks the license requests each DRM configuration produces, without a media DRM, by running key
 * requests directly on the MediaDrmCallback that the DRM provider places inside its
 * DefaultDrmSessionManager. Mock server routes answer with fixed license bytes or JSON, and the
 * recorded requests are checked for method, headers, query parameters and body. The factory is
 * released and the server closed after every test.
 */
package com.drabelix.player.exoplayer

import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorizationHeaders
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceDrmClearkey
import com.drabelix.player.base.SourceDrmPlayready
import com.drabelix.player.base.SourceDrmWidevine
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.SourceDrmWidevineVualto
import com.drabelix.testing.MediaServer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class DrmTest {
    private val server = MediaServer()
    private val factory = object : PlayerFactoryExoPlayer() {
        // Exposes the factory's shared components for the Robolectric application, giving tests
        // the DRM provider and data source factory.
        val components get() = getSharedComponents(RuntimeEnvironment.getApplication())
    }
    /**
     * Fixed license bytes that each route returns and each key request must hand back unchanged.
     */
    private val license = byteArrayOf(7, 8, 9)

    @After
    fun tearDown() {
        factory.release()
        server.close()
    }

    private fun callbackFor(drm: SourceDrm): MediaDrmCallback {
        val components = factory.components
        val source = Source { url = URI(server.url("/media/dash/manifest.mpd")); this.drm.add(drm) }
        val manager = components.drmProvider.buildDrmSessionManager(components.dataSourceFactory, source, drm) as DefaultDrmSessionManager
        // The session manager keeps its callback in a private field, so it is read by reflection;
        // the tests depend on that field's name.
        return DefaultDrmSessionManager::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(manager) as MediaDrmCallback
    }

    /**
     * The request carries the challenge bytes 1, 2, 3 and an empty URL, so the license server must
     * come from the callback's own configuration.
     */
    private fun keyRequest(callback: MediaDrmCallback) =
        callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(byteArrayOf(1, 2, 3), ""))

    @Test
    fun widevineAndPlayreadyPostTheChallengeWithTheSourceHeaders() {
        server.routes["/license"] = { MockResponse().setBody(okio.Buffer().write(license)) }
        for (drm in listOf<SourceDrm>(
            SourceDrmWidevine { licenseServer = URI(server.url("/license")); authorization = SourceAuthorizationHeaders { headers["X-Auth"] = "a" } },
            SourceDrmPlayready { licenseServer = URI(server.url("/license")); authorization = SourceAuthorizationHeaders { headers["X-Auth"] = "a" } }
        )) {
            val callback = callbackFor(drm)
            // Both schemes use ExoPlayer's HTTP callback, which posts the challenge as the body
            // and adds the source's authorization headers.
            assertTrue(callback is HttpMediaDrmCallback)
            assertArrayEquals(license, keyRequest(callback))
            val request = server.requests.last()
            assertEquals("POST", request.method)
            assertEquals("a", request.getHeader("X-Auth"))
            assertArrayEquals(byteArrayOf(1, 2, 3), request.body.readByteArray())
        }
    }

    @Test
    fun clearKeyLicenseIsBuiltLocally() {
        // No route is registered: the clear key license JSON is assembled locally from the
        // configured pairs, keeping their order.
        val callback = callbackFor(SourceDrmClearkey { addKey("kid1", "key1"); addKey("kid2", "key2") })
        val keys = JSONObject(String(keyRequest(callback))).getJSONArray("keys")
        assertEquals(2, keys.length())
        assertEquals("key2", keys.getJSONObject(1).getString("k"))
        // Each key entry has kty "oct", the symmetric key type of the clear key JSON format.
        assertEquals("oct", keys.getJSONObject(0).getString("kty"))
    }

    @Test
    fun comcastLicenseIsRequestedAsJson() {
        // The license comes back Base64-encoded inside a JSON response, and the callback must
        // unwrap it to the raw bytes.
        server.routes["/wv/web/ModularDrm"] = {
            MockResponse().setBody("""{"getWidevineLicenseResponse":{"license":"${Base64.encodeToString(license, Base64.NO_WRAP)}"}}""")
        }
        val drm = SourceDrmWidevineComcast { licenseServer = URI(server.url("/wv/web/ModularDrm")); releasePid = "pid"; account = "acc"; token = "tok" }
        assertArrayEquals(license, keyRequest(callbackFor(drm)))
        val request = server.requests.last()
        // Account and token travel as query parameters, beside a fixed schema and the json form.
        assertEquals(listOf("1.0", "json", "acc", "tok"), listOf("schema", "form", "account", "token").map { request.requestUrl!!.queryParameter(it) })
        val body = JSONObject(request.body.readUtf8()).getJSONObject("getWidevineLicense")
        assertEquals("pid", body.getString("releasePid"))
        // The challenge is sent Base64-encoded inside the getWidevineLicense object, next to the
        // release pid.
        assertEquals("AQID", body.getString("widevineChallenge"))
    }

    @Test
    fun vualtoLicenseCarriesTokenAndManifestKid() {
        // The manifest carries the default KID that the license body must repeat.
        server.routes["/manifest-with-kid.mpd"] = { MockResponse().setBody("""<MPD><ContentProtection cenc:default_KID="abcd-01"/></MPD>""") }
        server.routes["/proxy"] = { MockResponse().setBody(okio.Buffer().write(license)) }
        val source = Source { url = URI(server.url("/manifest-with-kid.mpd")) }
        // The token is given only in the license server URL's query string, and the callback
        // copies it into the request body.
        val drm = SourceDrmWidevineVualto { licenseServer = URI(server.url("/proxy?token=tok")) }
        // The DRM is passed directly here rather than added to the source's drm list.
        val manager = factory.components.drmProvider.buildDrmSessionManager(factory.components.dataSourceFactory, source, drm) as DefaultDrmSessionManager
        val callback = DefaultDrmSessionManager::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(manager) as MediaDrmCallback
        assertArrayEquals(license, keyRequest(callback))
        val body = JSONObject(server.requests.last().body.readUtf8())
        // The body holds the token from the query, the KID from the manifest, and the challenge as
        // a JSON array of numbers.
        assertEquals(listOf("tok", "abcd-01", "[1,2,3]"), listOf(body.getString("token"), body.getString("kid"), body.getJSONArray("drm_info").toString()))
        assertEquals("vudrm-widevine Android v0.2.0 (91)", server.requests.last().getHeader("vuplay-version"))
    }
}
