/*
 * Reads an offset text for Jackson as a clock time or a percentage. A time gives an Offset flagged
 * false that carries milliseconds, a percentage gives one flagged true that carries the percent,
 * and empty or unmatched text gives null. The time forms are tried before the percent form, and
 * each check is a full match, so a text fits only one branch.
 */
package nl.telmelia.vaster.library.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import nl.telmelia.vaster.library.model.Offset

class OffsetDeserializer : JsonDeserializer<Offset>() {

    private val HH_MM_SS_PATTERN = "[0-9]?[0-9][0-9]:[0-5][0-9]:[0-5][0-9]"
    private val HH_MM_SS_NNN_PATTERN = "[0-9]?[0-9][0-9]:[0-5][0-9]:[0-5][0-9].[0-9][0-9][0-9]"
    /**
     * Allows 0% to 100%: one or two digits, or exactly 100, so 101% fails.
     */
    private val PERCENT_PATTERN = "([0-9]|[0-9][0-9]|[1][0][0])%"

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Offset? {
        val text = p.text
        if (text.isNullOrEmpty()) {
            return null
        }
        if (text.matches(HH_MM_SS_PATTERN.toRegex())) {
            // UTC keeps the parsed epoch time equal to the clock value, so 00:00:30 gives time
            // 30000.
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = sdf.parse(text)
            return Offset(false, time = date.time)
        }
        if (text.matches(HH_MM_SS_NNN_PATTERN.toRegex())) {
            val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = sdf.parse(text)
            return Offset(false, time = date.time)
        }
        if (text.matches(PERCENT_PATTERN.toRegex())) {
            // Drops the trailing % before converting, so 25% gives percent 25; the regex leaves
            // only digits.
            val percent = text.substring(0, text.length - 1).toInt()
            return Offset(true, percent = percent)
        }

        return null
    }
}
