/*
 * Missing keys and values of the wrong type give null. getString turns any value into its string
 * form.
 */
package entrydata

/**
 * Typed reads from the entry maps that React Native hands to the player.
 */
object EntryMaps {
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>, key: String): Map<String, Any>? = map[key] as? Map<String, Any>

    fun getString(map: Map<String, Any?>, key: String): String? = map[key]?.toString()
}
