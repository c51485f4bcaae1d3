/*
 * Wraps MockWebServer with one dispatcher that records every request first. It then tries an
 * exact-path route, then a classpath resource at the decoded path, and answers 404 when neither
 * exists. Resource answers honour a single Range header, take their content type from the file
 * extension and are delayed by the current mediaDelayMs. The server starts on construction, so url
 * works at once, and close shuts it down.
 */
package com.drabelix.testing

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local HTTP server for tests: serves the test resources under /media/ (with byte ranges) and
 * answers other paths from [routes]; every request is recorded.
 */
class MediaServer : AutoCloseable {
    /**
     * Copy-on-write because the dispatcher adds requests from the server's threads while tests
     * read the list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Keyed by the encoded path only, so the query plays no part in the match.
     */
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    /** Delay before each /media body, in milliseconds. */
    @Volatile var mediaDelayMs = 0L
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before routing, so routed requests and 404s both show in paths.
                requests += request
                val path = request.requestUrl!!.encodedPath
                routes[path]?.let { return it(request) }
                // Every unrouted path is looked up on the classpath, not only /media/, and the
                // leading slash resolves it from the classpath root.
                val bytes = javaClass.getResourceAsStream(java.net.URLDecoder.decode(path, "UTF-8"))?.readBytes()
                    ?: return MockResponse().setResponseCode(404)
                // For "bytes=100-199" this gives ["100", "199"].
                val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")
                val start = range?.getOrNull(0)?.toIntOrNull() ?: 0
                // An open-ended range such as "bytes=100-" leaves the end empty, so it runs to the
                // last byte: with 1000 bytes that is 100 to 999.
                val end = range?.getOrNull(1)?.toIntOrNull() ?: (bytes.size - 1)
                // The answer is 206 with a Content-Range whenever a Range header came, and 200
                // with the whole file otherwise.
                return MockResponse().setResponseCode(if (range != null) 206 else 200)
                    .setHeader("Content-Type", contentType(path))
                    .apply { if (range != null) setHeader("Content-Range", "bytes $start-$end/${bytes.size}") }
                    .setBody(Buffer().write(bytes, start, end - start + 1))
                    .setBodyDelay(mediaDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
        server.start()
    }

    /**
     * Chosen by extension; anything unmatched, such as .m4s and .mp4 files, goes out as
     * application/octet-stream.
     */
    private fun contentType(path: String) = when {
        path.endsWith(".mpd") -> "application/dash+xml"
        path.endsWith(".m3u8") -> "application/x-mpegURL"
        path.endsWith(".vtt") -> "text/vtt"
        path.endsWith(".jpg") -> "image/jpeg"
        path.endsWith(".xml") -> "text/xml"
        else -> "application/octet-stream"
    }

    /**
     * Absolute URL on the running server for a path, which may carry a query.
     */
    fun url(path: String): String = server.url(path).toString()

    /**
     * Encoded paths without queries, in the order the requests arrived.
     */
    fun paths() = requests.map { it.requestUrl!!.encodedPath }

    override fun close() = server.shutdown()
}
