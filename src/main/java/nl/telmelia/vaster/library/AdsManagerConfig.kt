/*
 * Bundles an ads manager's settings as read-only constructor properties with defaults, so callers
 * pass only the values they change as named arguments.
 */
package nl.telmelia.vaster.library

/**
 * Each instance gets its own empty MIME type lists, which stay mutable after construction.
 */
class AdsManagerConfig(
        val maxWrapperDeepness : Int = 5,
        val singleRequestTimeout: Long = 5000,
        val totalRequestTimeout: Long = 10000,
        val updateInterval: Long = 500,
        val runInUnitTestMode: Boolean = false,
        val iconSupportedMIMEType : MutableList<String> = ArrayList(),
        val videoSupportedMIMEType : MutableList<String> = ArrayList(),
        val videoSize : Size = Size(-1,-1),
        val videoBitsPerSecond : Double = 0.1,
        val videoFrameRate : Double = 25.0,
        val viewableImpressionTime: Long = 2000,
        val viewableImpressionPercent: Int = 50
)
