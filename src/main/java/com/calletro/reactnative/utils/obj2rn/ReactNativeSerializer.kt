/*
 * Gson writes the value by its runtime class, not by a declared generic type, and whatever the
 * writer builds is returned.
 */
package com.calletro.reactnative.utils.obj2rn

import com.google.gson.Gson

/**
 * Turns an object into React Native maps and arrays by streaming its Gson form into a
 * ReactNativeWriter.
 */
object ReactNativeSerializer {
    private val gson = Gson()

    fun toRN(value: Any): Any? = ReactNativeWriter().also { gson.toJson(value, value.javaClass, it) }.result
}
