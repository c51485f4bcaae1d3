/*
 * Picks the source that plays an entry. build returns the given content source unchanged unless
 * the entry's extensions carry video_ads and an ad view group is given. Otherwise it makes a new
 * IMA ads loader bound to the player and wraps the content in an AdsMediaSource. The object keeps
 * only the latest loader, which the next ad build releases.
 */
package ads

import android.net.Uri
import android.view.ViewGroup
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util

/**
 * Wraps the content in an IMA ads source when the entry has video_ads: an ad tag URL, or a list of
 * breaks with offset and ad_url that is sent as a VMAP document.
 */
object MediaSourceBuilder {
    private var currentAdsLoader: ImaAdsLoader? = null

    fun build(
        source: MediaSource,
        entry: Map<String, Any>,
        player: ExoPlayer,
        adViewGroup: ViewGroup?,
        listener: AdEventsListener
    ): MediaSource {
        // No extensions, extensions that are not a map, or no video_ads key all return the content
        // as it is.
        val videoAds = (entry["extensions"] as? Map<*, *>)?.get("video_ads") ?: return source
        if (adViewGroup == null) return source

        // A string is used as the ad tag URL, and a list becomes an inline VMAP data URI with one
        // break per map element, non-map items skipped; any other type plays without ads.
        @Suppress("UNCHECKED_CAST")
        val adTag = when (videoAds) {
            is String -> Uri.parse(videoAds)
            is List<*> -> Util.getDataUriForString(
                "text/xml",
                "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">" +
                        videoAds.filterIsInstance<Map<String, Any>>().joinToString("") { EntryHelpers.createAdBreak(it) } +
                        "</vmap:VMAP>"
            )
            else -> return source
        }
        val context = adViewGroup.context
        // The previous call's loader is detached from its player and released before the new one
        // replaces it.
        currentAdsLoader?.let {
            it.setPlayer(null)
            it.release()
        }
        val adsLoader = ImaAdsLoader.Builder(context).setAdEventListener(listener).build()
        currentAdsLoader = adsLoader
        adsLoader.setPlayer(player)
        // The entry id, or else the ad tag, is the ads id; a group that is not itself an
        // AdViewProvider is wrapped in one that returns the group.
        return AdsMediaSource(
            source,
            DataSpec(adTag),
            entry["id"] ?: adTag,
            DefaultMediaSourceFactory(context),
            adsLoader,
            adViewGroup as? AdViewProvider ?: AdViewProvider { adViewGroup }
        )
    }
}
