/*
 * Fetches a VAST response over HTTP, parses it with Jackson, and recurses through each wrapper's
 * tag URI until only InLine ads remain, all within one total deadline. Every fetch checks the
 * cancelled flag and stores its call so that cancel can abort it. Results and errors reach the
 * owner only through deliver, which runs them on the main thread and drops them once cancelled is
 * set. A generation counter keeps an older load from reporting over a newer one.
 */
package nl.telmelia.vaster.library.parser

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.util.concurrent.TimeUnit
import nl.telmelia.vaster.library.AdsManagerConfig
import nl.telmelia.vaster.library.VastErrorType
import nl.telmelia.vaster.library.model.Ad
import nl.telmelia.vaster.library.model.Vast
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads a VAST document and follows its wrappers to their InLine ads, within the depth and time
 * limits of the config. Loading runs on its own thread, unless the config runs in unit test mode.
 */
class VastLoader(private val vastLoaderInterface: VastLoaderInterface, private val config: AdsManagerConfig) {
    /**
     * Repeated children such as Ad are read without a wrapping element, unknown elements are
     * skipped, unknown enum values become null, and a single child fills a one-element list.
     */
    private val mapper = XmlMapper(JacksonXmlModule().apply { setDefaultUseWrapper(false) }).apply {
        registerModule(XmlWhiteSpaceModule())
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
        configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
    }
    /**
     * Base client; fetch derives a client from it for each request, only to set that request's
     * call timeout.
     */
    private val client = OkHttpClient()

    @Volatile
    private var finished = true
    @Volatile
    private var cancelled = false
    @Volatile
    private var call: Call? = null
    /**
     * Generation counter: if load 1 ends after loadAds has started load 2, load 1's ads are
     * dropped because 1 != 2, and finished stays false until load 2 delivers.
     */
    @Volatile
    private var loads = 0

    private class Timeout : IOException("VAST request timed out")

    fun loadAds(url: URL) {
        cancelled = false
        finished = false
        val generation = ++loads
        /**
         * One deadline covers the whole wrapper chain: with totalRequestTimeout 5000, every fetch
         * in the chain shares those 5 s.
         */
        val deadline = System.currentTimeMillis() + config.totalRequestTimeout
        val load = {
            val ads = resolve(url, null, 0, deadline)
            deliver {
                if (generation == loads) {
                    finished = true
                    vastLoaderInterface.onVastLoadFinished(ads.toMutableList())
                }
            }
        }
        if (config.runInUnitTestMode) load() else Thread(load, "VastLoader").start()
    }

    /**
     * After cancel this stays false, because the delivery that would set it is dropped.
     */
    fun loadAdsFinished(): Boolean = finished

    /**
     * Stops loading; nothing more is reported for the ads being loaded.
     */
    fun cancel() {
        // The flag is set before the call is aborted, so resolve already sees it when the aborted
        // call throws.
        cancelled = true
        call?.cancel()
    }

    private fun deliver(block: () -> Unit) {
        // cancelled is checked when the block runs, not when it is posted, so a cancel after
        // posting still drops it.
        val guarded = { if (!cancelled) block() }
        if (config.runInUnitTestMode) guarded() else Handler(Looper.getMainLooper()).post(guarded)
    }

    private fun reportError(urls: List<URL>, error: VastErrorType, detail: String) {
        deliver {
            vastLoaderInterface.debugInfo("VAST error ${error.number}", detail)
            vastLoaderInterface.sendErrorEvent(urls, error)
        }
    }

    /**
     * The error URIs of an ad and of the wrappers above it.
     */
    private fun errorsOf(ad: Ad?): List<URL> = generateSequence(ad) { it.parentAd }
        .flatMap { (it.wrapper?.error ?: emptyList<URL>()) + (it.inLine?.error ?: emptyList()) }
        .toList()

    private fun fetch(url: URL, deadline: Long): Vast {
        // With 5000 ms left and singleRequestTimeout 3000, the call gets 3000 ms; with 1200 ms
        // left it gets 1200 ms; with none left, Timeout is thrown before any request is made.
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) throw Timeout()
        val request = Request.Builder().url(url).build()
        val call = client.newBuilder()
            .callTimeout(minOf(config.singleRequestTimeout, remaining), TimeUnit.MILLISECONDS)
            .build().newCall(request)
        this.call = call
        val body = try {
            // A non-2xx status becomes an IOException, and so a general wrapper error; a missing
            // body is read as an empty string and left to the mapper.
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                response.body?.string().orEmpty()
            }
        } catch (e: InterruptedIOException) {
            // OkHttp's call timeout arrives as an InterruptedIOException and is reported as a
            // wrapper timeout.
            throw Timeout()
        }
        return mapper.readValue(body, Vast::class.java)
    }

    /**
     * The InLine ads that [url] leads to, [parent] being the wrapper that named it. A pod (ads with
     * a sequence) is played in order; without one, the first stand-alone ad is played and the
     * other stand-alone ads are kept as its reserves.
     */
    private fun resolve(url: URL, parent: Ad?, depth: Int, deadline: Long): List<Ad> {
        if (cancelled) return emptyList()
        // Timeout and Jackson's exceptions are also IOExceptions, so they must be caught before
        // the last branch. The failing response's own Error URIs were never read, so the wrapper
        // chain's URIs are used.
        val vast = try {
            fetch(url, deadline)
        } catch (e: Timeout) {
            reportError(errorsOf(parent), VastErrorType.WRAPPER_TIMEOUT, url.toString())
            return emptyList()
        } catch (e: com.fasterxml.jackson.core.JacksonException) {
            reportError(errorsOf(parent), VastErrorType.XML_PARSING_ERROR, "${e.message}")
            return emptyList()
        } catch (e: IOException) {
            // A call aborted by cancel is not reported.
            if (cancelled) return emptyList()
            reportError(errorsOf(parent), VastErrorType.GENERAL_WRAPPER_ERROR, "${e.message}")
            return emptyList()
        }
        parent?.wrapper?.loadedVast = vast

        // Sequences 2, 1 and none give the pod [1, 2], with the unsequenced ad as a reserve; ads
        // X, Y and Z without sequences give X to play and Y and Z as reserves.
        val pod = vast.ads.filter { it.sequence != null }.sortedBy { it.sequence }
        val standalone = vast.ads.filter { it.sequence == null }
        val chosen = pod.ifEmpty { standalone.take(1) }
        val reserves = if (pod.isEmpty()) standalone.drop(1) else standalone
        // Every ad, reserves included, gets its parent before it is expanded, so errors from
        // deeper wrappers reach this chain's URIs.
        vast.ads.forEach { it.parentAd = parent }

        val ads = chosen.flatMap { expand(it, depth, deadline) }
        // This response's own Error URIs are used only when none of its chosen ads yields an
        // InLine ad.
        if (ads.isEmpty()) {
            reportError(vast.errors + errorsOf(parent), VastErrorType.NO_ADS_VAST_RESPONSE, url.toString())
            return emptyList()
        }
        // Reserves are resolved only after the chosen ads have succeeded, and they may fetch their
        // own wrappers under the same deadline. The same reserve list is added to every ad
        // returned.
        val reserveAds = reserves.flatMap { expand(it, depth, deadline) }
        ads.forEach { it.reserveAds.addAll(reserveAds) }
        return ads
    }

    private fun expand(ad: Ad, depth: Int, deadline: Long): List<Ad> {
        // An ad with neither a Wrapper nor an InLine is dropped without an error.
        val wrapper = ad.wrapper ?: return listOfNotNull(ad.takeIf { it.inLine != null })
        // The root response is depth 0: with maxWrapperDeepness 3, wrappers found at depths 0 to 2
        // are followed, and one found at depth 3 is reported.
        if (depth + 1 > config.maxWrapperDeepness) {
            reportError(errorsOf(ad), VastErrorType.WRAPPER_LIMIT_REACHED, "${wrapper.vastAdTagURI}")
            return emptyList()
        }
        val tag = wrapper.vastAdTagURI
        if (tag == null) {
            reportError(errorsOf(ad), VastErrorType.GENERAL_WRAPPER_ERROR, "Wrapper without VASTAdTagURI")
            return emptyList()
        }
        return resolve(tag, ad, depth + 1, deadline)
    }
}
