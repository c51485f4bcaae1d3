/*
 * Gives JavaScript read and write access to SessionStorage under the module name SessionStorage.
 * getItem, removeItem and setItem check the namespace with StringUtil.isEmpty. They use the plain
 * key overload when it is empty and the namespaced overload otherwise.
 */
package com.calletro.reactnative

import com.calletro.session.SessionStorage
import com.calletro.util.StringUtil
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ReactNativeSessionStorageBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName() = "SessionStorage"
    @ReactMethod
    fun getItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            result.resolve(SessionStorage.get(key))
        } else {
            result.resolve(SessionStorage[key, namespace!!])
        }
    }

    @ReactMethod
    fun removeItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            SessionStorage.remove(key)
        } else {
            SessionStorage.remove(key, namespace!!)
        }
        // Removal and writes resolve with true every time, since no outcome from SessionStorage is
        // reported back.
        result.resolve(true)
    }

    @ReactMethod
    fun setItem(key: String, value: String?, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            SessionStorage[key] = value
        } else {
            SessionStorage.set(key, value, namespace!!)
        }
        result.resolve(true)
    }

    @ReactMethod
    fun getAllItems(namespace: String?, result: Promise) {
        // Unlike the other methods, this passes the namespace through unchecked, so a null or
        // empty one is left for SessionStorage.getAll to handle.
        result.resolve(SessionStorage.getAll(namespace))
    }

}
