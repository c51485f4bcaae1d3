/*
 * Converts Kotlin maps and lists, nested to any depth, into React Native bridge WritableNativeMap
 * and WritableNativeArray values. The two toRN overloads call each other: a list inside a map goes
 * through the list overload, and a map inside a list goes back through the map overload. Strings,
 * booleans and nulls are copied as they are, every Number is stored as a double, and any other
 * type stops the conversion with an exception. test builds a nested sample, converts it and
 * compares its string form with a fixed expected text.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

object ContainersUtil {
    /**
     * Self-check with no return value: it finishes silently when the output matches and throws
     * otherwise.
     */
    fun test() {
        val int = 1
        val float = 2.0f
        val double = 2.0
        val testMap = mapOf(
            "int" to int,
            "float" to float,
            "double" to double,
            "string" to "value",
            "null" to null,
            "map" to
                    mapOf(
                        "int" to int,
                        "float" to float,
                        "double" to double,
                        "string" to "value",
                        "array" to listOf(
                            1,
                            1.0f,
                            1.0,
                            "string"
                        )
                    ),
            "array"
                    to listOf(
                1,
                1.0f,
                1.0,
                "string",
                null,
                mapOf(
                    "int" to int,
                    "float" to float,
                    "double" to double,
                    "string" to "value",
                )
            ),
        )

        val string = toRN(testMap).toString()
        // The expected text must match character for character, including key order, so changing
        // the sample entries means changing this text too.
        val expected =
            """{ NativeMap: {"array":[1,1,1,"string",null,{"string":"value","double":2,"float":2,"int":1}],"map":{"array":[1,1,1,"string"],"string":"value","double":2,"float":2,"int":1},"null":null,"string":"value","double":2,"float":2,"int":1} }"""

        if (expected != string) {
            throw Exception("toRn output mismatch")
        }
    }

    fun toRN(map: Map<String, Any?>): WritableNativeMap {
        val writableMap = WritableNativeMap()

        map.forEach { (key, value) ->
            when (value) {
                is String -> {
                    writableMap.putString(key, value)
                }
                is Number -> {
                    // Every Number subtype (Int, Long, Float, Double and others) is stored as a
                    // double, so 2.0f arrives as 2.0, and Longs above 2^53 lose precision.
                    writableMap.putDouble(key, value.toDouble())
                }
                is Boolean -> {
                    writableMap.putBoolean(key, value)
                }
                null -> {
                    writableMap.putNull(key)
                }
                is List<*> -> {
                    writableMap.putArray(key, toRN(value))
                }
                is Map<*, *> -> {
                    // The cast treats every key of the nested map as a String; the key type is not
                    // checked before the recursive call.
                    writableMap.putMap(key, toRN(value as Map<String, Any?>))
                }
                else -> {
                    // Reached for any value outside the listed types, such as a Set or a custom
                    // object; the message names its Java class.
                    throw Exception("Unexpected type passed ${value::class.java.canonicalName}")
                }
            }
        }
        return writableMap
    }

    /**
     * Same type rules as the map overload, but values are appended in list order instead of being
     * stored under keys.
     */
    fun toRN(list: List<*>): WritableNativeArray {
        val writableArray = WritableNativeArray()
        list.forEach {
            when (it) {
                is String -> {
                    writableArray.pushString(it)
                }
                is Number -> {
                    writableArray.pushDouble(it.toDouble())
                }
                is Boolean -> {
                    writableArray.pushBoolean(it)
                }
                null -> {
                    writableArray.pushNull()
                }
                is List<*> -> {
                    // Nested lists recurse through this overload, and nested maps go back through
                    // the map overload, so mixed nesting of any depth works.
                    writableArray.pushArray(toRN(it))
                }
                is Map<*, *> -> {
                    writableArray.pushMap(toRN(it as Map<String, Any?>))
                }
                else -> {
                    throw Exception("Unexpected type passed ${it::class.java.canonicalName}")
                }
            }
        }
        return writableArray
    }
}
