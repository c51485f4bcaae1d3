/*
 * Collects React Native event arguments in one WritableMap through chained put calls. Each put
 * writes into the same map and returns the builder, and build returns that map itself rather than
 * a copy, so puts made after build still change the returned map.
 */
package com.calletro.kalturaplugin.helper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray

class ReactArgumentsBuilder {
    /**
     * Created once per builder; every put method writes into this map.
     */
    val arguments: WritableMap = Arguments.createMap()

    fun build(): WritableMap {
        return this.arguments
    }

    fun putArray(key: String, value: WritableArray): ReactArgumentsBuilder {
        // An empty array is skipped, so the key is absent rather than set to an empty value.
        if (value.size() > 0) {
            // non-empty arrays are passed on as a JSON string
            this.arguments.putString(key, JSONArray(value.toArrayList()).toString())
        }

        return this
    }

    fun putBoolean(key: String, value: Boolean): ReactArgumentsBuilder {
        this.arguments.putBoolean(key, value)
        return this
    }

    fun putDouble(key: String, value: Double): ReactArgumentsBuilder {
        this.arguments.putDouble(key, value)
        return this
    }

    fun putInt(key: String, value: Int): ReactArgumentsBuilder {
        this.arguments.putInt(key, value)
        return this
    }

    fun putMap(key: String, value: WritableMap): ReactArgumentsBuilder {
        this.arguments.putMap(key, value)
        return this
    }

    fun putString(key: String, value: String): ReactArgumentsBuilder {
        this.arguments.putString(key, value)
        return this
    }
}
