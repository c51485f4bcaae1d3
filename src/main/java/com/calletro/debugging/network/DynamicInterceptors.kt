/*
 * Keeps a process-wide registry of named OkHttp interceptors and adds them to client builders when
 * a debug feature flag is on. add stores each name once under a lock on the map.
 * getDynamicInterceptors returns a copy of the values and records that a client is being built, so
 * later additions only trigger a warning. addDynamicInterceptors is the builder-side entry point
 * and leaves the builder untouched while the flag is off.
 */
package com.calletro.debugging.network

import com.calletro.debugging.DebugFeatures
import com.calletro.util.APLogger
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object DynamicInterceptors {

    private val interceptors = mutableMapOf<String, Interceptor>()

    /**
     * Set by the first snapshot and never reset, so every later add logs the warning.
     */
    private var clientCreated = false

    const val EnableHttpInterceptors = "enable_http_interceptors"

    /**
     * Runs on first access to the object, so the flag exists before isEnabled reads it.
     */
    init {
        DebugFeatures.registerFeatureFlag(DebugFeatures.FeatureFlag(
                EnableHttpInterceptors,
                "DynamicInterceptors",
                "Enable dynamic http request interceptors injection (requires restart)",
                false
        ))
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return DebugFeatures.isFeatureFlagEnabled(EnableHttpInterceptors)
    }

    @JvmStatic
    fun add(name: String, interceptor: Interceptor) {
        synchronized(interceptors) {
            // A duplicate name keeps the first interceptor and only logs an error.
            if(!interceptors.containsKey(name)) {
                interceptors[name] = interceptor
                if(clientCreated) {
                    APLogger.warn("DynamicInterceptors",
                            "Dynamic OkHttp interceptor added after at least one OkHttp client was created." +
                                    " Existing OkHttp clients will not use new interceptor."
                    )
                }
            }
            else {
                APLogger.error("DynamicInterceptors", "Attempt to register HTTP interceptor $name multiply times")
            }
        }
    }

    @JvmStatic
    fun addDynamicInterceptors(builder: OkHttpClient.Builder) {
        if(!isEnabled()) {
            return
        }

        // Iterates a copied list, so the builder is not called while the lock is held.
        for(interceptor in getDynamicInterceptors()) {
            builder.addInterceptor(interceptor)
        }
    }

    @JvmStatic
    fun getDynamicInterceptors(): List<Interceptor> {
        synchronized(interceptors) {
            clientCreated = true //If someone is requesting this - then clients are being created now, so later registrations will not reach them
            return interceptors.values.toList()
        }
    }
}
