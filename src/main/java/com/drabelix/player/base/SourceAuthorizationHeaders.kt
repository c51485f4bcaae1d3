package com.drabelix.player.base

/**
 * Authorization by HTTP headers added to every request of the source.
 */
class SourceAuthorizationHeaders private constructor(builder: Builder) : SourceAuthorization() {
    val headers: Map<String, String> = builder.headers.toMap()

    override fun buildUpon() = Builder().also { it.headers.putAll(headers) }

    class Builder : SourceAuthorization.Builder() {
        var headers: MutableMap<String, String> = mutableMapOf()

        override fun build() = SourceAuthorizationHeaders(this)
    }

    override fun equals(other: Any?) = other is SourceAuthorizationHeaders && headers == other.headers

    override fun hashCode() = headers.hashCode()

    /**
     * Prints only the header names, so secrets stay out of logs.
     */
    override fun toString() = "SourceAuthorizationHeaders(${headers.keys})"
}
