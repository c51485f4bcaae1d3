/*
 * Adds a source's authorization to each DataSpec. Its query parameters go onto the URI, and its
 * headers and cookies go into the HTTP request headers. All other DataSpec fields stay as they
 * were.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSpec
import com.drabelix.player.base.SourceAuthorizationHeaders
import java.net.URLEncoder

class SourceAuthorizationHeadersDataSpecAdapter(private val authorization: SourceAuthorizationHeaders)
    : AuthorizedDataSpecAdapter {

    private fun adaptHeaders(
        original: Map<String, String>,
        headers: Map<String, String>,
        cookies: Map<String, String>
    ): Map<String, String> {

        val result = HashMap<String, String>()

        result.putAll(original)

        // Supplied headers replace original ones of the same name. When cookies is non-empty, the
        // Cookie value is rebuilt below from the original Cookie only, so a Cookie given in
        // headers is then dropped.
        result.putAll(headers)

        if (cookies.isNotEmpty()) {
            val cookiesHeader = StringBuilder()
            original["Cookie"]?.let { cookiesHeader.append(it) }
            cookies.forEach {
                // For example, original Cookie "a=1" with cookies {b: "x y"} gives "a=1; b=x+y",
                // since values are form-URL-encoded but names are not.
                if (cookiesHeader.isNotEmpty()) cookiesHeader.append("; ")
                cookiesHeader.append(it.key)
                cookiesHeader.append("=")
                cookiesHeader.append(URLEncoder.encode(it.value, "UTF-8"))
            }
            result["Cookie"] = cookiesHeader.toString()
        }

        return result
    }

    private fun adaptUri(original: Uri, query: Map<String, String>): Uri {
        val builder = original.buildUpon()
        query.forEach {
            // appendQueryParameter adds rather than replaces, so a name already in the URI ends up
            // present twice.
            builder.appendQueryParameter(it.key, it.value)
        }
        return builder.build()
    }

    override fun adaptDataSpec(original: DataSpec): DataSpec =
        original.buildUpon()
            .setUri(adaptUri(original.uri, authorization.query))
            .setHttpRequestHeaders(
                adaptHeaders(
                    original.httpRequestHeaders,
                    authorization.headers,
                    authorization.cookies
                )
            )
            .build()

}
