/*
 * Turns a source's ad description into the two things playback needs: a DataSpec for the ad tag
 * and a client ads loader. Both are chosen by the SourceAds subtype. Simple ads get an empty URI
 * and a manual loader driven by the time provider. IMA ads get their own URL and a Vaster or IMA
 * loader, depending on useVasterEngine. Any other subtype gets null from both, and subclasses can
 * swap single loaders through the open hooks.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.SourceAds
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.SourceSimpleAds
import com.drabelix.player.base.TimeProvider

import nl.telmelia.vaster.library.AdsManagerConfig

open class DefaultClientAdsLoaderProvider(private val context: Context, private val timeProvider: TimeProvider, private val useVasterEngine: Boolean, private val playAdsBeforeStart: Boolean) : ClientAdsLoaderProvider {
    private val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's own flags, so it is true only for debuggable
     * builds. Its only use is to turn on IMA debug mode in createImaAdsLoader.
     */
    private val debugMode = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * This must stay in step with buildClientAdsLoader. A subtype that gets a loader there should
     * also get a spec here.
     */
    override fun buildAdTagDataSpec(sourceAds: SourceAds): DataSpec? {
        return when (sourceAds) {
            is SourceSimpleAds -> buildEmptyDataSpec(sourceAds)
            is SourceImaAds    -> buildImaDataSpec(sourceAds)
            else               -> null
        }
    }

    /**
     * Simple ads still get a non-null spec, but with Uri.EMPTY, so nothing real is named as the ad
     * tag.
     */
    protected open fun buildEmptyDataSpec(sourceAds: SourceSimpleAds): DataSpec {
        return DataSpec.Builder().setUri(Uri.EMPTY).build()
    }

    protected open fun buildImaDataSpec(sourceAds: SourceImaAds): DataSpec {
        return DataSpec.Builder().setUri(sourceAds.url.toUri()).build()
    }

    /**
     * When useVasterEngine is true, IMA-described ads are played by the Vaster loader instead of
     * ImaAdsLoader. The same spec from buildImaDataSpec is used either way.
     */
    override fun buildClientAdsLoader(listener: EventListener, dataSourceFactory: DataSource.Factory, sourceAds: SourceAds): BaseClientAdsLoader? {
        return when (sourceAds) {
            is SourceSimpleAds -> createManualAdsLoader(listener, sourceAds)
            is SourceImaAds    -> if (useVasterEngine) createVasterAdsLoader(listener, sourceAds) else createImaAdsLoader(listener, sourceAds)
            else               -> null
        }
    }

    protected open fun createManualAdsLoader(listener: EventListener, ads: SourceSimpleAds): BaseClientAdsLoader? {
        return ManualClientAdsLoader(ads, timeProvider)
    }

    protected open fun createImaAdsLoader(listener: EventListener, ads: SourceImaAds): BaseClientAdsLoader? {
        // The IMA builder needs its event listener before build(), but the adapter can only wrap
        // the built loader. So a proxy is passed in first and pointed at the adapter once the
        // adapter exists.
        val proxyListener = ImaClientAdsLoaderAdapter.ProxyEventListener()
        val adsLoader = configureAdsLoaderBuilder(
                ImaAdsLoader.Builder(context).setPlayAdBeforeStartPosition(playAdsBeforeStart).setDebugModeEnabled(debugMode)
        ).setAdEventListener(proxyListener).build()
        return ImaClientAdsLoaderAdapter(adsLoader).also { adapter ->
            proxyListener.adapter = adapter
        }
    }

    protected open fun createVasterAdsLoader(listener: EventListener, ads: SourceImaAds): BaseClientAdsLoader? {
        val config = AdsManagerConfig()
        return VasterClientAdsLoader(config)
    }

    /**
     * Subclass hook for extra IMA settings. It runs after the play-before-start and debug flags
     * are set, so it can override them, and before the proxy listener is attached.
     */
    protected open fun configureAdsLoaderBuilder(builder: ImaAdsLoader.Builder): ImaAdsLoader.Builder {
        return builder
    }
}
