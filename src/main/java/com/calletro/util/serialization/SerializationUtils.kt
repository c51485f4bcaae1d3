/*
 * Keeps one shared Gson that handles every conversion, so all stored JSON uses the same setup.
 */
package com.calletro.util.serialization

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * The one Gson setup for objects the SDK stores as JSON.
 */
object SerializationUtils {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /**
     * Gson returns null for null or empty input, so both fromJson forms return a nullable T.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? = gson.fromJson(json, cls)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? = gson.fromJson(json, type)
}
