/*
 * Bundles three seek flags, all false by default, with a toString that names only the flags that
 * are set.
 */
package com.drabelix.player.base

public data class SeekOptions(
    val startupPosition: Boolean = false,
    val advertisementSnapback: Boolean = false,
    val suppressAdvertisements: Boolean = false,
) {
    override fun toString(): String = buildString {
        if (startupPosition) append(", startupPosition")
        if (advertisementSnapback) append(", advertisementSnapback")
        if (suppressAdvertisements) append(", suppressAdvertisements")
        // Each set flag adds ", name"; with only startupPosition set, the leading ", " becomes "["
        // to give "[startupPosition]", and with no flags set the result is "[]".
        if (length > 2) replace(0, 2, "[").append("]") else append("[]")
    }

    public companion object {
        public val DEFAULT: SeekOptions = SeekOptions()
    }
}
