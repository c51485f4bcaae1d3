/*
 * Turns values received from React Native back into typed objects. Simple types are cast through
 * unchanged. ReadableMap and ReadableArray trees are first rebuilt as Gson JsonObject and
 * JsonArray trees by mapToJson and arrayToJson, which recurse into each other for nested
 * containers. The rebuilt tree is then bound to the requested class by the Gson instance from
 * SerializationUtils.
 */
package com.calletro.reactnative.utils.obj2rn

import com.calletro.util.serialization.SerializationUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

object ReactNativeDeserializer {

    // ---------------------------
    //          Public API
    // ---------------------------

    @JvmStatic
    inline fun <reified T : Any> fromRN(o: Any?): T? {
        // The reified type lets Kotlin callers leave out the Class argument; it is passed on as
        // T::class.java.
        return fromRN(o, T::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : Any> fromRN(o: Any?, classOfT: Class<T>): T? {
        if (o == null) return null
        // For String and the number and Boolean classes checked below, o is returned as is, with
        // no conversion; the cast is unchecked here, so o must already hold the requested type.
        if (classOfT == String::class.java) return o as T
        if (classOfT == Int::class.javaObjectType) return o as T
        if (classOfT == Long::class.javaPrimitiveType || classOfT == Long::class.javaObjectType) return o as T
        if (classOfT == Double::class.javaPrimitiveType || classOfT == Double::class.javaObjectType) return o as T
        if (classOfT == Float::class.javaPrimitiveType || classOfT == Float::class.javaObjectType) return o as T
        if (classOfT == Boolean::class.javaPrimitiveType || classOfT == Boolean::class.javaObjectType) return o as T
        // Any other class must arrive as a map or array; a bare String or Double requested as,
        // say, a data class ends in IllegalArgumentException.
        return when (o) {
            is ReadableArray -> deserializeArray(o, classOfT)
            is ReadableMap -> deserializeMap(o, classOfT)
            else -> throw IllegalArgumentException("Unsupported type ${o::class.java.name}")
        }
    }

    @JvmStatic
    fun <T : Any> deserializeMap(obj: ReadableMap, classOfT: Class<T>): T? {
        // Converts to a JsonObject first, so Gson binds the values by field name.
        val jsonObject = mapToJson(obj)
        return SerializationUtils.getGson().fromJson(jsonObject, classOfT)
    }

    @JvmStatic
    fun <T : Any> deserializeArray(obj: ReadableArray, classOfT: Class<T>): T? {
        val jsonArray = arrayToJson(obj)
        return SerializationUtils.getGson().fromJson(jsonArray, classOfT)
    }

    // ---------------------------
    //      JSON Conversions
    // ---------------------------

    @JvmStatic
    fun arrayToJson(array: ReadableArray?): JsonArray? {
        if (array == null) {
            return null
        }
        val jsonArray = JsonArray()
        val size = array.size()

        // Each element is copied by its reported ReadableType, keeping its order; nested maps and
        // arrays recurse, so the whole tree is converted depth first.
        for (i in 0 until size) {
            when (array.getType(i)) {
                ReadableType.Null -> {
                    jsonArray.add(JsonNull.INSTANCE)
                }
                ReadableType.Boolean -> {
                    jsonArray.add(array.getBoolean(i))
                }
                ReadableType.Number -> {
                    // All numbers are read as double, so an element 3 becomes the JSON number 3.0.
                    jsonArray.add(array.getDouble(i))
                }
                ReadableType.String -> {
                    jsonArray.add(array.getString(i))
                }
                ReadableType.Map -> {
                    jsonArray.add(mapToJson(array.getMap(i)))
                }
                ReadableType.Array -> {
                    jsonArray.add(arrayToJson(array.getArray(i)))
                }
            }
        }
        return jsonArray
    }

    @JvmStatic
    fun mapToJson(map: ReadableMap?): JsonObject? {
        if (map == null) {
            return null
        }
        val jsonObject = JsonObject()
        val iterator = map.keySetIterator()

        // An empty map gives an empty JsonObject rather than null.
        if (!iterator.hasNextKey()) {
            return jsonObject
        }

        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (map.getType(key)) {
                ReadableType.Null -> {
                    jsonObject.add(key, JsonNull.INSTANCE)
                }
                ReadableType.Boolean -> {
                    jsonObject.addProperty(key, map.getBoolean(key))
                }
                ReadableType.Number -> {
                    // As with arrays, every number is stored as a double, so {count: 2} becomes
                    // {"count": 2.0}.
                    jsonObject.addProperty(key, map.getDouble(key))
                }
                ReadableType.String -> {
                    jsonObject.addProperty(key, map.getString(key))
                }
                ReadableType.Map -> {
                    jsonObject.add(key, mapToJson(map.getMap(key)))
                }
                ReadableType.Array -> {
                    jsonObject.add(key, arrayToJson(map.getArray(key)))
                }
            }
        }
        return jsonObject
    }
}
