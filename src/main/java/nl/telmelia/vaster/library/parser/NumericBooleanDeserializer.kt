package nl.telmelia.vaster.library.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

/**
 * Deserializer that should be used on boolean XML attributes that may use the values 0 or 1.
 *
 * Will only deserialize valid booleans ("1", "true" and "0" or "false"), otherwise will set `null`
 */
class NumericBooleanDeserializer : JsonDeserializer<Boolean>() {
    /**
     * Only the exact strings below are recognised; "TRUE" or " 1" give null rather than failing.
     */
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Boolean? {
        return when (parser.text) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }
}
