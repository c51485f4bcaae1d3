/*
 * Tells whether the pattern matches its input, and rewrites every match with the replacement.
 */
package com.calletro.analytics.mapper

/** A pattern matched against one input. */
interface IMatcher {
    fun matches(): Boolean

    fun replaceAll(replacement: String): String
}
