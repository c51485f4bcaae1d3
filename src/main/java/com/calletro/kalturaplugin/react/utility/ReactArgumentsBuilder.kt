/*
 * Collects values into one React Native WritableMap created with the builder; each put writes into
 * that map and returns the same builder so calls chain, and build hands back the map.
 */
package com.calletro.kalturaplugin.react.utility

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class ReactArgumentsBuilder {

    private val arguments: WritableMap = Arguments.createMap()

    /**
     * Returns the live map, not a copy, so puts made after build still change the map already
     * handed out.
     */
    fun build() = arguments

    fun putArray(key: String, value: WritableArray): ReactArgumentsBuilder {
        arguments.putArray(key, value)
        return this
    }

    fun putBoolean(key: String, value: Boolean): ReactArgumentsBuilder {
        arguments.putBoolean(key, value)
        return this
    }

    fun putDouble(key: String, value: Double): ReactArgumentsBuilder {
        arguments.putDouble(key, value)
        return this
    }

    fun putInt(key: String, value: Int): ReactArgumentsBuilder {
        arguments.putInt(key, value)
        return this
    }

    fun putMap(key: String, value: WritableMap): ReactArgumentsBuilder {
        arguments.putMap(key, value)
        return this
    }

    fun putString(key: String, value: String): ReactArgumentsBuilder {
        arguments.putString(key, value)
        return this
    }

}
