/*
 * Each constant carries the literal bracketed token, such as "[ERRORCODE]", that is looked for in
 * tracking URIs.
 */
package nl.telmelia.vaster.library

/**
 * The VAST macros replaced in tracking URIs, as they are written there.
 */
enum class VastMacroType(val type: String) {
    ERROR_CODE("[ERRORCODE]"),
    TIME_STAMP("[TIMESTAMP]"),
    CONTENT_PLAY_HEAD("[CONTENTPLAYHEAD]"),
    CACHE_BUSTING("[CACHEBUSTING]"),
    ASSET_URI("[ASSETURI]")
}
