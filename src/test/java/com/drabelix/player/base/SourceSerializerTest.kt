package com.drabelix.player.base

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SourceSerializerTest {
    @Test
    fun sourceSurvivesJsonRoundTrip() {
        val serializer = DefaultSourceSerializer()
        val source = Source {
            url = URI("https://example.test/a.mpd")
            mimeType = ManifestDash.mimeType
        }
        val copy = serializer.toSource(serializer.toPersistentMap(source))
        assertEquals(source.url, copy.url)
    }
}
