/*
 * Converts org.json trees into React Native writable maps and arrays. jsonObjectToWritableMap and
 * jsonArrayToWritableArray walk their containers and hand each element to pushToReactMap or
 * pushToReactArray. These pick a bridge call by the element's runtime type and call back into the
 * two converters for nested JSONObject and JSONArray values. The push helpers also accept
 * WritableMap and WritableArray values that are already built, so callers can mix bridge values
 * with values taken from JSON.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

import org.json.JSONArray
import org.json.JSONObject

class DataUtils {

    companion object {

        @JvmStatic
        fun jsonArrayToWritableArray(json: JSONArray): WritableArray {
            val array = WritableNativeArray()

            // Elements are pushed in index order, so the result keeps the order of the JSON array.
            for (i in 0 until json.length()) {
                // JSON null arrives as JSONObject.NULL, not Kotlin null, and pushToReactArray
                // pushes it as null.
                pushToReactArray(array, json.get(i))
            }

            return array
        }


        @JvmStatic
        fun jsonObjectToWritableMap(json: JSONObject): WritableMap {
            val writableMap = WritableNativeMap()

            // Keys follow the order that JSONObject.keys() yields, and each key is written once.
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                pushToReactMap(writableMap, key, json.get(key))
            }
            return writableMap
        }

        @JvmStatic
        fun pushToReactMap(map: WritableMap, key: String, any: Any?) {
            // There is no else branch. Values matching none of these types leave the key unset
            // without error.
            when (any) {
                null, JSONObject.NULL -> {
                    map.putNull(key)
                }
                is Double -> {
                    map.putDouble(key, any)
                }
                is Long -> {
                    // Longs are sent as doubles, so values above 2^53 change: 9007199254740993
                    // comes out as 9007199254740992.
                    map.putDouble(key, any.toDouble())
                }
                is Int -> {
                    // Ints keep their own setter, so a JSON number arrives as an int or a double
                    // depending on whether org.json parsed it as Int, Long or Double.
                    map.putInt(key, any)
                }
                is Boolean -> {
                    map.putBoolean(key, any)
                }
                is WritableMap -> {
                    // The cast selects the putMap overload that takes a ReadableMap.
                    map.putMap(key, any as ReadableMap)
                }
                is WritableArray -> {
                    map.putArray(key, any as ReadableArray)
                }
                is String -> {
                    map.putString(key, any)
                }
                is JSONObject -> {
                    // Nested objects are converted fully before being attached, recursing through
                    // jsonObjectToWritableMap to any depth.
                    val writableMap = jsonObjectToWritableMap(any)
                    map.putMap(key, writableMap)
                }
                is JSONArray -> {
                    val writableArray = jsonArrayToWritableArray(any)
                    map.putArray(key, writableArray)
                }
            }

        }

        @JvmStatic
        fun pushToReactArray(array: WritableArray, any: Any?) {
            // Same type dispatch as pushToReactMap, appending to the end of the array instead of
            // setting a key, and likewise without an else branch.
            when (any) {
                null, JSONObject.NULL -> {
                    array.pushNull()
                }
                is Double -> {
                    array.pushDouble(any)
                }
                is Long -> {
                    array.pushDouble(any.toDouble())
                }
                is Int -> {
                    array.pushInt(any)
                }
                is Boolean -> {
                    array.pushBoolean(any)
                }
                is WritableMap -> {
                    array.pushMap(any as ReadableMap)
                }
                is WritableArray -> {
                    array.pushArray(any as ReadableArray)
                }
                is String -> {
                    array.pushString(any)
                }
                is JSONObject -> {
                    val writableMap = jsonObjectToWritableMap(any)
                    array.pushMap(writableMap)
                }
                is JSONArray -> {
                    val writableArray = jsonArrayToWritableArray(any)
                    array.pushArray(writableArray)
                }
            }
        }
    }
}
