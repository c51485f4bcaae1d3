/*
 * Holds three name-to-value maps copied from its Builder. buildUpon copies them back into a new
 * Builder, so later edits to that Builder never reach an object that was already built.
 */
package com.drabelix.player.base

/**
 * Authorization by HTTP headers, cookies and query parameters added to every request of the
 * source.
 */
class SourceAuthorizationHeaders private constructor(builder: Builder) : SourceAuthorization() {
    /**
     * toMap makes a copy, so changes made to the builder's maps later do not reach this object.
     */
    val headers: Map<String, String> = builder.headers.toMap()
    val cookies: Map<String, String> = builder.cookies.toMap()
    val query: Map<String, String> = builder.query.toMap()

    override fun buildUpon() = Builder().also {
        it.headers.putAll(headers)
        it.cookies.putAll(cookies)
        it.query.putAll(query)
    }

    class Builder : SourceAuthorization.Builder() {
        var headers: MutableMap<String, String> = mutableMapOf()
        var cookies: MutableMap<String, String> = mutableMapOf()
        var query: MutableMap<String, String> = mutableMapOf()

        override fun build() = SourceAuthorizationHeaders(this)
    }

    override fun equals(other: Any?) =
        other is SourceAuthorizationHeaders && headers == other.headers && cookies == other.cookies && query == other.query

    /**
     * Hashing only the headers stays consistent with equals, because equal objects have equal
     * headers; objects that differ only in cookies or query share a hash.
     */
    override fun hashCode() = headers.hashCode()

    /**
     * Prints only the names, so secrets stay out of logs.
     */
    override fun toString() = "SourceAuthorizationHeaders(${headers.keys}, ${cookies.keys}, ${query.keys})"
}
