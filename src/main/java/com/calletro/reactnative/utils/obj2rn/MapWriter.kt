/*
 * Builds one WritableNativeMap for ReactNativeWriter from alternating name and value calls: name
 * stores a key and the next put or putNull consumes it, so keys and values must strictly
 * alternate.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

class MapWriter : ReactNativeWriter.IWriter {
    private val map: WritableMap = WritableNativeMap()
    private var pendingName: String? = null

    /**
     * Throws a NullPointerException when a value arrives with no name before it; clearing the key
     * afterwards lets the next name call pass its check.
     */
    private fun takePendingName(): String {
        val name = pendingName!!
        pendingName = null
        return name
    }

    override fun get(): Any {
        // A name with no value after it, such as name("a") then get(), fails here instead of
        // silently dropping the key.
        check(pendingName == null) { "Map object is not closed" }
        return map
    }

    override fun name(name: String) {
        check(pendingName == null) { "Another name is pending" }
        pendingName = name
    }
    override fun put(value: String) {
        map.putString(takePendingName(), value)
    }

    override fun put(value: Double) {
        map.putDouble(takePendingName(), value)
    }

    override fun put(value: Int) {
        map.putInt(takePendingName(), value)
    }

    override fun put(value: Boolean) {
        map.putBoolean(takePendingName(), value)
    }

    override fun put(value: WritableMap) {
        map.putMap(takePendingName(), value)
    }

    override fun put(value: WritableArray) {
        map.putArray(takePendingName(), value)
    }

    override fun putNull() {
        map.putNull(takePendingName())
    }
}
