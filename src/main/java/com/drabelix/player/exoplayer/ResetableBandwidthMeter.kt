/*
 * Wraps a replaceable BandwidthMeter, chosen from three factories by the current AbrStrategy,
 * behind one stable meter and transfer listener. Transfer callbacks are forwarded to the wrapped
 * meter's own transfer listener. This class also counts the bytes itself and posts its own samples
 * to registered listeners once more than SAMPLING_PERIOD milliseconds have passed. onLoad swaps
 * the wrapped meter: it unregisters from the old meter, builds a new one and registers for that
 * meter's samples, which are relayed to the same listeners.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.TransferListener
import com.drabelix.player.base.AbrStrategy

class ResetableBandwidthMeter(
    looper: Looper,
    keepInstance: Boolean,
    bandwidthFactory: () -> BandwidthMeter,
    qualityFactory: () -> BandwidthMeter,
    performanceFactory: () -> BandwidthMeter
) : BaseBandwidthMeter, TransferListener, BandwidthMeter.EventListener {

    /**
     * Each meter is built from a fresh DefaultBandwidthMeter.Builder set up by the caller's
     * lambda, on the context's main looper. keepInstance is false, so every onLoad builds a new
     * meter.
     */
    constructor(context: Context, factory: (DefaultBandwidthMeter.Builder) -> Unit)
            : this(ResetableBandwidthMeterFactoryAdapter(context, factory))

    private constructor(factory: ResetableBandwidthMeterFactoryAdapter)
            : this(
        factory.looper, false,
        factory::bandwidthFactory,
        factory::qualityFactory,
        factory::performanceFactory
    )

    private val handler = Handler(looper)

    private val listeners = mutableMapOf<BandwidthMeter.EventListener, Handler>()

    private var lastSampleTimestamp = System.currentTimeMillis()

    private var bytesTransferedSinceLastTimestamp = 0L

    private var instance: BandwidthMeter? = null

    /**
     * When true, onLoad replaces the meter only after abrStrategy changes; when false, it replaces
     * it on every call.
     */
    private val keepInstance = keepInstance

    /**
     * Starts true so the first onLoad always builds a meter and registers with it, even if
     * ensureInstance already made one.
     */
    private var needsNewInstance = true

    override var abrStrategy: AbrStrategy = AbrStrategy.BANDWIDTH
        set(value) {
            // Setting the same strategy again keeps the current meter; a different strategy only
            // marks it for rebuilding on the next onLoad, not at once.
            if (field == value) return
            field = value
            needsNewInstance = true
        }

    private val bandwidthFactory = bandwidthFactory

    private val qualityFactory = qualityFactory

    private val performanceFactory = performanceFactory

    /**
     * Any strategy other than QUALITY or PERFORMANCE, including BANDWIDTH, uses the bandwidth
     * factory.
     */
    private fun buildInstance(): BandwidthMeter =
        when (abrStrategy) {
            AbrStrategy.QUALITY -> qualityFactory.invoke()
            AbrStrategy.PERFORMANCE -> performanceFactory.invoke()
            else -> bandwidthFactory.invoke()
        }

    /**
     * Builds a meter on demand when none exists yet; a meter built here is not registered for its
     * samples, since only onLoad does that.
     */
    private fun ensureInstance(): BandwidthMeter {
        val meter = instance
        if (meter == null) {
            val built = buildInstance()
            instance = built
            return built
        }
        return meter
    }

    private fun maybeReportBandwidthSample() {
        val currentTimeMillis = System.currentTimeMillis()
        val timeElapsedMillis = (currentTimeMillis - lastSampleTimestamp).toInt()
        // For example, 300 ms and 40000 bytes posts (300, 40000, estimate) to each listener and
        // restarts the window, while 200 ms or zero bytes posts nothing and keeps accumulating.
        if (timeElapsedMillis > SAMPLING_PERIOD && bytesTransferedSinceLastTimestamp > 0) {
            val bytesTransferred = bytesTransferedSinceLastTimestamp
            val bitrateEstimate = ensureInstance().bitrateEstimate
            lastSampleTimestamp = currentTimeMillis
            bytesTransferedSinceLastTimestamp = 0
            for ((listener, eventHandler) in listeners) {
                eventHandler.post {
                    listener.onBandwidthSample(timeElapsedMillis, bytesTransferred, bitrateEstimate)
                }
            }
        }
    }

    private fun resetCounters() {
        lastSampleTimestamp = System.currentTimeMillis()
        bytesTransferedSinceLastTimestamp = 0L
    }

    /**
     * Keyed by listener, so adding the same listener again only moves its callbacks to the new
     * handler.
     */
    override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
        listeners[eventListener] = eventHandler
    }

    override fun getBitrateEstimate(): Long = ensureInstance().bitrateEstimate

    override fun getTransferListener(): TransferListener = this

    /**
     * Samples from the wrapped meter also restart this class's own counting window, so bytes
     * counted so far are not reported again right after.
     */
    override fun onBandwidthSample(elapsedMs: Int, bytesTransferred: Long, bitrateEstimate: Long) {
        resetCounters()
        for ((listener, eventHandler) in listeners) {
            eventHandler.post {
                listener.onBandwidthSample(elapsedMs, bytesTransferred, bitrateEstimate)
            }
        }
    }


    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        ensureInstance().transferListener?.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
        bytesTransferedSinceLastTimestamp += bytesTransferred
        maybeReportBandwidthSample()
    }

    override fun onLoad() {
        if (!keepInstance) {
            needsNewInstance = true
        }
        if (needsNewInstance) {
            // Unregistering first stops a discarded meter from still relaying samples to the
            // listeners.
            instance?.let {
                it.removeEventListener(this)
            }
            instance = buildInstance()
            instance?.let {
                it.addEventListener(handler, this)
            }
            needsNewInstance = false
        }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        ensureInstance().transferListener?.onTransferEnd(source, dataSpec, isNetwork)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        ensureInstance().transferListener?.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Restarting the window here keeps idle time between transfers out of the next sample's
        // elapsed time.
        resetCounters()
        ensureInstance().transferListener?.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
        listeners.remove(eventListener)
    }

    /**
     * Each factory builds a fresh DefaultBandwidthMeter from the caller's configuration; the
     * performance one then sets the initial estimate to 1 and the quality one to half of
     * Long.MAX_VALUE.
     */
    private class ResetableBandwidthMeterFactoryAdapter(
        private val context: Context,
        private val factory: (DefaultBandwidthMeter.Builder) -> Unit
    ) {

        val looper: Looper = context.mainLooper

        fun bandwidthFactory(): BandwidthMeter {
            val builder = DefaultBandwidthMeter.Builder(context)
            factory.invoke(builder)
            return builder.build()
        }

        fun performanceFactory(): BandwidthMeter {
            val builder = DefaultBandwidthMeter.Builder(context)
            factory.invoke(builder)
            builder.setInitialBitrateEstimate(1L)
            return builder.build()
        }

        fun qualityFactory(): BandwidthMeter {
            val builder = DefaultBandwidthMeter.Builder(context)
            factory.invoke(builder)
            builder.setInitialBitrateEstimate(LARGE_BITRATE)
            return builder.build()
        }

        companion object {
            const val LARGE_BITRATE = Long.MAX_VALUE / 2;
        }
    }

    companion object {
        const val SAMPLING_PERIOD = 250L  // 4 times per second
    }

}
