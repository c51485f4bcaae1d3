/*
 * Helpers for reading and writing org.json values. jsonObjectOf builds objects and skips values
 * JSONObject cannot hold, the null-receiver getters fall back to defaults, and the enum helpers
 * match constants by declared name or by its toCamelCase form. Because toCamelCaseString and
 * valueOf share toCamelCase, an enum written with one is read back by getEnum. @file:JvmName fixes
 * the class name Java callers use for these top-level functions.
 */
@file:JvmName("SourceSerializerKt")

package com.drabelix.player.base

import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Non-finite doubles are rejected because JSONObject.put throws on NaN and infinity; Float, Short
 * and arbitrary objects fall through to false.
 */
fun isValidJsonType(value: Any?): Boolean =
    value == null
        || value === JSONObject.NULL
        || value is JSONObject
        || value is JSONArray
        || value is String
        || value is Double && !(value.isInfinite() || value.isNaN())
        || (value is Int || value is Long || value is Boolean)

/**
 * This creates a JSONObject from the provided [values], skipping and logging any whose value is not a valid JSON type.
 */
@Throws(JSONException::class)
fun jsonObjectOf(values: Collection<Pair<String, Any?>>) =
    JSONObject().apply {
        for (value in values) {
            // An invalid value is logged and skipped rather than thrown, so ("rate", Double.NaN)
            // leaves "rate" absent from the result.
            if (isValidJsonType(value.second)) {
                put(value.first, value.second)
            } else {
                logger.w("Attempting to serialize ${value.second?.javaClass?.simpleName} as ${value.first}")
            }
        }
    }

/**
 * A null receiver returns defaultValue, and optBoolean also falls back to it for a missing or
 * non-coercible key.
 */
fun JSONObject?.getBoolean(key: String, defaultValue: Boolean) = this?.optBoolean(key, defaultValue) ?: defaultValue

fun JSONArray?.getBoolean(index: Int, defaultValue: Boolean) = this?.optBoolean(index, defaultValue) ?: defaultValue

fun JSONObject?.getInt(key: String, defaultValue: Int) = this?.optInt(key, defaultValue) ?: defaultValue

fun JSONArray?.getInt(index: Int, defaultValue: Int) = this?.optInt(index, defaultValue) ?: defaultValue

/**
 * A null receiver gives null; otherwise the string at key (empty if absent, per optString) is
 * resolved by valueOf.
 */
fun <T : Enum<T>> JSONObject?.getEnum(key: String, type: Class<T>) =
    this?.optString(key)?.let {
        valueOf(type, it)
    }

inline fun <reified T : Enum<T>> JSONObject?.getEnum(key: String): T? = getEnum(key, T::class.java)

inline fun <reified T : Enum<T>> JSONObject?.getEnum(key: String, defaultValue: T) =
    getEnum(key, T::class.java) ?: defaultValue

/**
 * Scans the constants in order and returns the first whose name or toCamelCase form equals value,
 * else null. ASPECT_RATIO matches "ASPECT_RATIO" or "aspectRatio", but not "aspect_ratio".
 */
@Suppress("UNCHECKED_CAST")
fun <T : Enum<T>> valueOf(type: Class<T>, value: String?): T? =
    (type.enumConstants as Array<T>).find { it.name == value || it.name.toCamelCase() == value }

/**
 * Names without underscores are fully lower-cased, so PreRoll becomes "preroll", which valueOf
 * still resolves through its camel-case branch.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Enum<T>> T.toCamelCaseString(): String = this.name.toCamelCase()

fun <T : Enum<T>> JSONArray?.getEnum(index: Int, type: Class<T>) =
    this?.optString(index)?.let {
        valueOf(type, it)
    }

inline fun <reified T : Enum<T>> JSONArray?.getEnum(index: Int, defaultValue: T) =
    getEnum(index, T::class.java) ?: defaultValue

fun JSONObject?.getDouble(key: String, defaultValue: Double) = this?.optDouble(key, defaultValue) ?: defaultValue

fun JSONArray?.getDouble(index: Int, defaultValue: Double) = this?.optDouble(index, defaultValue) ?: defaultValue

/**
 * Unlike optString, a missing key or JSON null gives defaultValue (possibly null), and non-string
 * values are stringified, so 5 becomes "5".
 */
fun JSONObject?.getString(key: String, defaultValue: String?) =
    this?.let {
        it.opt(key).let { value ->
            when {
                value == null || value === JSONObject.NULL -> defaultValue
                value is String -> value
                else -> value.toString()
            }
        }
    } ?: defaultValue

fun JSONArray?.getString(index: Int, defaultValue: String): String = this?.optString(index, defaultValue) ?: defaultValue

@Throws(JSONException::class)
fun JSONObject?.getDoubleArray(key: String): List<Double> =
    this?.optJSONArray(key)?.let {
        mutableListOf<Double>()
            .apply {
                for (i in 0 until it.length()) {
                    // The member JSONArray.getDouble wins over the extension above, so a
                    // non-numeric element throws JSONException instead of defaulting.
                    add(it.getDouble(i))
                }
            }
    } ?: emptyList()

fun JSONObject?.getStringArray(key: String): List<String> =
    this?.optJSONArray(key)?.let {
        mutableListOf<String>()
            .apply {
                for (i in 0 until it.length()) {
                    it.optString(i)?.let { element -> add(element) }
                }
            }
    } ?: emptyList()

/**
 * Null when the receiver is null or the key is absent or not an object, so converter only ever
 * sees a real JSONObject.
 */
fun <T> JSONObject?.getObject(key: String, converter: (JSONObject) -> T): T? =
    this?.optJSONObject(key)?.let {
        converter(it)
    }

fun <T> JSONArray?.getObject(index: Int, converter: (JSONObject) -> T): T? =
    this?.optJSONObject(index)?.let {
        converter(it)
    }

/**
 * This creates a JSONObject from the provided [values], skipping and logging any whose value is not a valid JSON type,
 * then adds the entries of [extras] whose keys are not yet set.
 */
fun jsonObjectOf(extras: JSONObject?, vararg values: Pair<String, Any?>) =
    JSONObject().apply {
        for (value in values) {
            if (isValidJsonType(value.second)) {
                put(value.first, value.second)
            } else {
                logger.w("Attempting to serialize ${value.second?.javaClass?.simpleName} as ${value.first}")
            }
        }
        // Explicit values win: extras only fill unset keys. Values ("a",1) with extras {a:2,b:3}
        // give {a:1,b:3}, and a key dropped for an invalid value can still come from extras.
        extras?.keys()?.forEach {
            if (!has(it)) {
                put(it, extras.opt(it))
            }
        }
    }

fun <T> JSONObject?.getObjectArray(key: String, converter: (JSONObject) -> T): List<T> =
    this?.optJSONArray(key)?.let {
        mutableListOf<T>()
            .apply {
                for (i in 0 until it.length()) {
                    // Non-object elements are skipped, so the list can be shorter than the array.
                    it.optJSONObject(i)?.let { element ->
                        add(converter(element))
                    }
                }
            }
    } ?: emptyList()

/**
 * This creates a JSONObject from the provided [values], skipping and logging any whose value is not a valid JSON type.
 */
fun jsonObjectOf(vararg values: Pair<String, Any?>) = jsonObjectOf(null, *values)

/**
 * Maps every key of the object stored under [key] to the result of [block], sorted by key.
 */
fun <T> JSONObject?.withKeys(key: String, block: (JSONObject, String) -> T): Map<String, T>? =
    this?.optJSONObject(key)?.run {
        // The TreeMap orders the result by key, whatever order the JSON object yields its keys in.
        TreeMap<String, T>().apply {
            keys().forEach {
                // this@run is the nested object under key, not the receiver.
                put(it, block(this@run, it))
            }
        }
    }

fun String?.toAspectRatio(): AspectRatio? =
    when (this) {
        null, JSONObject.NULL, "" -> null
        "16:9" -> AspectRatio(16, 9)
        else -> split(':', limit = 2).run {
            AspectRatio(get(0).toInt(), get(1).toInt())
        }
    }

/**
 * convert from snake case to camel case
 */
fun String.toCamelCase(): String {
    // Compacts a copy of the characters in place. An underscore is dropped and upper-cases the
    // next character, and every other character is lower-cased, so "SEEK_TO_END" becomes
    // "seekToEnd".
    val buffer = toCharArray()
    var writeIndex = 0
    var isNextUpper = false
    for (i in buffer.indices) {
        val c: Char = buffer[i]
        if (c == '_') {
            isNextUpper = true
        } else if (isNextUpper) {
            // writeIndex never exceeds i, so each write lands on a slot that has already been
            // read.
            buffer[writeIndex++] = Character.toUpperCase(c)
            isNextUpper = false
        } else {
            buffer[writeIndex++] = Character.toLowerCase(c)
        }
    }
    // Keeps only the written prefix, cutting the slots freed by removed underscores.
    return String(buffer, 0, writeIndex)
}
