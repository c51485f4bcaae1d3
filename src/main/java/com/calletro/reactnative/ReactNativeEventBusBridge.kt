/*
 * Connects JS to the native event bus in both directions. postEvent turns a JS map into a BusEvent
 * and publishes it. subscribe hands a subscription ID and its options to the shared React Native
 * registry, with this module as the router. The registry later calls routeEvent, which converts
 * the payload back into a native map and emits it under that ID. The emitter is bound in
 * initialize, so routing works only after initialize has run, and invalidate drops every JS
 * subscription when the bridge goes away.
 */
package com.calletro.reactnative

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.ReactNativeRegistry
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import events.BusEvent

class ReactNativeEventBusBridge(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), ReactNativeRegistry.IEventRouter {
    private lateinit var emitter: DeviceEventManagerModule.RCTDeviceEventEmitter

    override fun initialize() {
        super.initialize()

        emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    companion object {
        const val TAG = "ReactNativeEventBusBridge"
    }

    // Will be called every time when bridge is destroyed.
    override fun invalidate() {
        super.invalidate()

        // clear all registered react native event bus listeners.
        EventBus.reactNativeRegistry.clearSubscriptions()
    }

    @ReactMethod
    fun postEvent(
        readableMap: ReadableMap,
        resultPromise: Promise
    ) {
        try {
            // A null type or source fails the non-null assertion, and the catch below turns that
            // failure into a rejected promise.
            val type = readableMap.getString("type")!!
            val source = readableMap.getString("source")!!
            val data: Any? = when (readableMap.getType("data")) {
                ReadableType.Null -> null
                ReadableType.Boolean -> readableMap.getBoolean("data")
                // JS numbers always come through as doubles, so an integer 3 is published as 3.0.
                ReadableType.Number -> readableMap.getDouble("data")
                ReadableType.String -> readableMap.getString("data")
                ReadableType.Map -> readableMap.getMap("data")
                ReadableType.Array -> readableMap.getArray("data")
            }

            EventBus.instance.publish(BusEvent(data, source, type))

            resultPromise.resolve(true)
        } catch (e: Exception) {
            resultPromise.reject(e)
        }
    }

    override fun routeEvent(
        subscriptionID: String,
        event: BusEvent<*>
    ) {
        // The emitted map mirrors what postEvent reads: type, source and a data field whose JS
        // type follows the payload.
        val data = WritableNativeMap()
        data.putString("type", event.type)
        data.putString("source", event.source)
        event.payload.let { eventData ->
            when (eventData) {
                null -> {
                    data.putNull("data")
                }
                is String -> {
                    data.putString("data", eventData)
                }
                is Number -> {
                    // Any Number, Int or Long alike, is sent as a double, so an Int 5 reaches JS
                    // as 5.0.
                    data.putDouble("data", eventData.toDouble())
                }
                is Boolean -> {
                    data.putBoolean("data", eventData)
                }
                is ReadableArray -> {
                    data.putArray("data", eventData)
                }
                is ReadableMap -> {
                    data.putMap("data", eventData)
                }
                else -> throw Exception("Unexpected type passed ${event.payload?.javaClass?.canonicalName}")
            }
        }

        // The subscription ID is used as the event name, so the JS side listens for exactly the ID
        // it subscribed with.
        emitter.emit(subscriptionID, data)
    }

    override fun getName(): String {
        return TAG
    }

    @ReactMethod
    fun subscribe(
        subscriptionID: String,
        readableMap: ReadableMap,
        resultPromise: Promise
    ) {
        EventBus.reactNativeRegistry
            .subscribe(subscriptionID, readableMap, this, resultPromise)
    }

    @ReactMethod
    fun unsubscribe(
        subscriptionID: String,
        resultPromise: Promise
    ) {
        EventBus.reactNativeRegistry.unsubscribe(subscriptionID, resultPromise)
    }
}
