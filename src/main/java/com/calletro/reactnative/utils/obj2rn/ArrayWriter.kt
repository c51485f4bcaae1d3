/*
 * Collects values, in call order, into one WritableNativeArray that stands for a JSON array on
 * ReactNativeWriter's stack. get returns that array so the parent container, or the writer's final
 * result, can take it.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray

class ArrayWriter : ReactNativeWriter.IWriter {
    val array: WritableArray = WritableNativeArray()

    override fun put(value: String) {
        array.pushString(value)
    }

    override fun put(value: Double) {
        array.pushDouble(value)
    }

    override fun put(value: Int) {
        array.pushInt(value)
    }

    override fun put(value: Boolean) {
        array.pushBoolean(value)
    }

    override fun put(value: WritableMap) {
        array.pushMap(value)
    }

    override fun put(value: WritableArray) {
        array.pushArray(value)
    }

    override fun get(): Any {
        return array
    }

    /**
     * Arrays have no keys, so a name call here means a field was written inside an array, and it
     * is rejected.
     */
    override fun name(name: String) {
        throw IllegalStateException("Cant put name to array")
    }

    override fun putNull() {
        array.pushNull()
    }
}
