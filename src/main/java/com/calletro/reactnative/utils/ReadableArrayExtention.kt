/*
 * Copies a ReadableArray's elements into a list cast to the caller's element type.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.ReadableArray

fun <T> ReadableArray.toList(): List<T> {
    val list = mutableListOf<T>()
    this.toArrayList().forEach {
        list += (it as T)
    }
    return list
}
