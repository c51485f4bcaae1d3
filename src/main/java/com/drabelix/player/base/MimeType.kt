/*
 * Represents a media type as type, subtype and a map of parameters. parse turns text such as
 * "video/mp4; codecs=avc1" into an instance, and toString writes it back with each value quoted.
 * Equality compares all three parts and also accepts a String, which is parsed first. hashCode
 * uses only type and subtype, so instances that differ only in parameters share a hash while
 * staying unequal.
 */
package com.drabelix.player.base

import java.io.Serializable

class MimeType(val type: String, val subtype: String, val extras: Map<String, String>) : Serializable {
    constructor(type: String, subtype: String) : this(type, subtype, emptyMap())

    // Pairs with a null or empty value are dropped
    constructor(type: String, subtype: String, vararg extras: Pair<String, String?>)
            : this(type, subtype, extras.mapNotNull { if (it.second.isNullOrEmpty()) null else it.first to it.second!! }.toMap())

    /**
     * The same type and subtype with no parameters; this instance itself when there are none.
     */
    val general = if (extras.isEmpty()) this else MimeType(type, subtype, emptyMap<String, String>())

    fun equals(other: MimeType) =
        type == other.type && subtype == other.subtype && extras == other.extras

    /**
     * For a String argument the smart cast selects the equals(String) overload, which parses the
     * text.
     */
    override fun equals(other: Any?) =
        if (other is MimeType) equals(other)
        else if (other is String) equals(other)
        else false

    fun equals(other: String): Boolean {
        // Text that does not parse is compared with this instance's toString() form instead.
        return MimeType.parse(other)?.let { equals(it) } ?: (toString() == other)
    }

    override fun hashCode() = type.hashCode() xor subtype.hashCode()

    /**
     * Type video, subtype mp4 and extras {codecs=avc1} give video/mp4; codecs="avc1".
     */
    override fun toString() = StringBuilder().apply {
        append(type)
        append("/")
        append(subtype)
        extras.forEach {
            val key = it.key
            val value = it.value
            append("; ")
            append(key)
            append("=\"")
            append(value)
            append("\"")
        }
    }.toString()

    companion object {
        const val TYPE_APPLICATION = "application"
        const val TYPE_AUDIO = "audio"
        const val TYPE_TEXT = "text"
        const val TYPE_VIDEO = "video"

        fun parse(input: String?): MimeType? {
            if (input.isNullOrEmpty()) {
                return null
            }

            var type: String? = null
            var subtype: String? = null
            var extras: MutableMap<String, String> = HashMap()

            // The first ';' piece must split on '/' into exactly two parts and each later piece on
            // '=' into exactly two, or the whole parse returns null. Type and subtype are not
            // trimmed, while parameter names and values are trimmed and lose surrounding quotes.
            for ((i, s) in input.split(';').withIndex()) {
                if (i == 0) {
                    val slashIndex = s.split('/')
                    if (slashIndex.size != 2) {
                        return null
                    }
                    type = slashIndex[0]
                    subtype = slashIndex[1]
                } else {
                    val equalsIndex = s.split('=')
                    if (equalsIndex.size != 2) {
                        return null
                    }
                    // A repeated parameter name keeps its last value.
                    extras[equalsIndex[0].trim().removeSurrounding("\"")] =
                        equalsIndex[1].trim().removeSurrounding("\"")
                }
            }

            // Catches input such as "/mp4" or "video/", where the split gives two parts but one is
            // empty.
            if (type.isNullOrEmpty()) {
                return null
            }

            if (subtype.isNullOrEmpty()) {
                return null
            }

            return MimeType(type, subtype, extras)
        }
    }
}
