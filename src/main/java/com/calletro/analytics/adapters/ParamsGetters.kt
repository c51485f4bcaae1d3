/*
 * Reads numbers or numeric strings from a loosely typed map, returning null for a missing map, a
 * missing key or any other value type.
 */
package com.calletro.analytics.adapters

object ParamsGetters {

    fun getInt(params: Map<String,Any?>?, key : String): Int? {
        if (params == null) return null

        // A string is parsed as a Float and then truncated, so "3.7" gives 3; a non-numeric string
        // throws NumberFormatException.
        return when (val value = params[key]) {
            is String -> value.toFloat().toInt()
            is Number -> value.toInt()
            else -> null
        }
    }

    fun getLong(params: Map<String,Any?>?, key : String): Long? {
        if (params == null) return null

        // Whole-number strings parse directly, keeping full Long precision; "2.9" falls back to
        // Double and gives 2.
        return when (val value = params[key]) {
            is String -> value.toLongOrNull() ?: value.toDouble().toLong()
            is Number -> value.toLong()
            else -> null
        }
    }
}
