/*
 * Lets JS read, write and delete string values in LocalStorage, in both the plain store and its
 * secure counterpart, and read whole namespaces. Every method follows one pattern: an empty
 * namespace picks the default-namespace overload, any other namespace selects the named one, and
 * the promise resolves afterwards. Write and remove methods always resolve true once the storage
 * call returns.
 */
package com.calletro.reactnative

import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.storage.LocalStorage
import com.calletro.util.StringUtil
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * This class expose access to the local storage.
 *
 * All of the methods resolve [Promise] objects. When resolving a namespace to the React Native layer we make sure that its
 * mapped with the React Native containers. For that reason we use [ContainersUtil].
 */
class ReactNativeLocalStorageBridge(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    @ReactMethod
    fun getItem(key: String, namespace: String?, result: Promise) {
        // The non-null assertion in the else branch relies on isEmpty having ruled out null, and
        // every method below uses the same split.
        if (StringUtil.isEmpty(namespace)) {
            result.resolve(LocalStorage.get(key))
        } else {
            result.resolve(LocalStorage.get(key, namespace!!))
        }
    }

    @ReactMethod
    fun getKeychainItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            result.resolve(LocalStorage.getSecure(key))
        } else {
            result.resolve(LocalStorage.getSecure(key, namespace!!))
        }
    }

    @ReactMethod
    fun getNamespace(namespace: String?, result: Promise) {
        val keyValueStore =
            if (StringUtil.isEmpty(namespace)) {
                LocalStorage.getNamespace()
            } else {
                LocalStorage.getNamespace(namespace!!)
            }

        // When storage returns no store, JS receives null rather than a converted map.
        if (keyValueStore == null) {
            result.resolve(null)
        } else {
            result.resolve(ContainersUtil.toRN(keyValueStore))
        }
    }

    @ReactMethod
    fun removeItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.remove(key)
        } else {
            LocalStorage.remove(key, namespace!!)
        }

        result.resolve(true)
    }

    @ReactMethod
    fun removeKeychainItem(key: String, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.removeSecure(key)
        } else {
            LocalStorage.removeSecure(key, namespace!!)
        }

        result.resolve(true)
    }

    @ReactMethod
    fun removeNamespace(namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.removeNamespace()
        } else {
            LocalStorage.removeNamespace(namespace!!)
        }

        result.resolve(true)
    }

    @ReactMethod
    fun setItem(key: String, value: String?, namespace: String?, result: Promise) {
        if (StringUtil.isEmpty(namespace)) {
            // value may be null and is passed on unchanged, so the storage layer decides what a
            // null value means.
            LocalStorage.set(key, value)
        } else {
            LocalStorage.set(key, value, namespace!!)
        }

        result.resolve(true)
    }

    @ReactMethod
    fun setKeychainItem(key: String, value: String?, namespace: String?, result: Promise) {
        // Same branching as setItem, but against the secure store, which getKeychainItem reads
        // back.
        if (StringUtil.isEmpty(namespace)) {
            LocalStorage.setSecure(key, value)
        } else {
            LocalStorage.setSecure(key, value, namespace!!)
        }

        result.resolve(true)
    }

    @ReactMethod
    fun getAllItems(namespace: String?, result: Promise) {
        // Shares getNamespace's logic, so it resolves the same map, or null, for the same
        // namespace.
        getNamespace(namespace, result)
    }

    override fun getName(): String {
        // JS reaches these methods under this name, not under the class name.
        return "LocalStorage"
    }
}
