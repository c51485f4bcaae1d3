/*
 * Produces URL-encoded values for the VAST macros: timeStamp and cacheBusting are computed anew on
 * every read, while contentPlayHead and assetUri are stored already encoded when they are set.
 */
package nl.telmelia.vaster.library

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Values for the VAST macros; each is URL-encoded, ready to be put into a URI.
 */
class VastMacroValues {
    var error: VastErrorType = VastErrorType.NO_ERROR

    /**
     * The time of the request, in ISO 8601.
     */
    val timeStamp: String
        get() = encode(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date()))

    /**
     * The position in the ad, as HH:MM:SS.mmm.
     */
    var contentPlayHead: String = encode("00:00:00.000")
        private set

    /**
     * A new random 8-digit number for every request.
     */
    val cacheBusting: String
        get() = Random.nextInt(10_000_000, 100_000_000).toString()

    /**
     * The setter encodes, so reading returns the encoded form; the empty default needs no
     * encoding.
     */
    var assetUri: String = ""
        set(value) {
            field = encode(value)
        }

    /**
     * Splits the milliseconds into hours, minutes, seconds and remainder: 3723004 becomes
     * 01:02:03.004 and is stored as 01%3A02%3A03.004; hours do not wrap at 24.
     */
    fun setContentPlayHeadFromMillis(millis: Long) {
        contentPlayHead = encode(String.format(Locale.US, "%02d:%02d:%02d.%03d",
            millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000))
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
