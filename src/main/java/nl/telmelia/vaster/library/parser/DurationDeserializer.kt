/*
 * Turns a duration text such as 01:02:03 or 01:02:03.500 into its length in milliseconds for
 * Jackson, giving null for empty or unrecognised text.
 */
package nl.telmelia.vaster.library.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DurationDeserializer : JsonDeserializer<Long>() {

    /**
     * Hours take two or three digits; minutes and seconds run 00 to 59.
     */
    private val HH_MM_SS_PATTERN = "[0-9]?[0-9][0-9]:[0-5][0-9]:[0-5][0-9]"
    private val HH_MM_SS_NNN_PATTERN = "[0-9]?[0-9][0-9]:[0-5][0-9]:[0-5][0-9].[0-9][0-9][0-9]"

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Long? {
        val text = p.text
        if (text.isNullOrEmpty()) {
            return null
        }
        // Each check is a full match, so a text fits at most one of the two formats.
        val sdf = if (text.matches(HH_MM_SS_PATTERN.toRegex())) {
            SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        } else if (text.matches(HH_MM_SS_NNN_PATTERN.toRegex())) {
            SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        } else {
            return null
        }
        // Parsing in UTC makes the epoch time equal the duration, so 01:02:03 gives 3723000 ms; a
        // local zone would shift it by its offset.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(text)
        return date.time
    }
}
