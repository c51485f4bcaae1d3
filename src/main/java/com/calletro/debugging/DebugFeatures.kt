/*
 * Keeps debug feature flags and string values as entries in the debug_tools namespace of
 * LocalStorage, and a flag is on only when its stored value is the text "true". Registered flags
 * are held in a set guarded by its own lock for listing. The object's initializer adds console
 * commands to list flags and to turn them on and off by id.
 */
package com.calletro.debugging

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger

object DebugFeatures {
    data class FeatureFlag(
        val id: String,
        val group: String,
        val description: String,
        val initialState: Boolean
    )

    const val DebugToolsNamespace = "debug_tools"

    private val features = HashSet<FeatureFlag>()

    @JvmStatic
    fun registerFeatureFlag(featureFlag: FeatureFlag) {
        synchronized(features) {
            features.add(featureFlag)
        }
        // A flag whose initial state is on is written only when nothing is stored yet, so an
        // earlier choice survives; initial-off flags are never written and read as off, since a
        // missing value is not "true".
        if (featureFlag.initialState &&
            LocalStorage.get(featureFlag.id, DebugToolsNamespace) == null
        ) {
            toggleFeatureFlag(featureFlag.id, featureFlag.initialState)
        }
    }

    @JvmStatic
    fun setStringValue(key: String, value: String?) =
        if (value.isNullOrEmpty()) {
            LocalStorage.remove(key, DebugToolsNamespace)
        } else {
            LocalStorage.set(key, value, DebugToolsNamespace)
        }

    @JvmStatic
    fun toggleFeatureFlag(featureId: String, value: Boolean) {
        LocalStorage.set(featureId, (if (value) "true" else "false"), DebugToolsNamespace)
        APLogger.debug("DebugFeatures", "Toggling feature flag '" + featureId + "' to '" + value + "'")
    }

    @JvmStatic
    fun getFeatures(): Set<FeatureFlag> {
        synchronized(features) {
            return features.toSet()
        }
    }

    @JvmStatic
    fun getStringValue(key: String): String? {
        return LocalStorage.get(key, DebugToolsNamespace)
    }

    @JvmStatic
    fun isFeatureFlagEnabled(featureId: String): Boolean {
        return ("true" == LocalStorage.get(featureId, DebugToolsNamespace))
    }

    init {
        ConsoleCommands.registry.register(object : ConsoleCommands.ICommandHandler {
            override fun handle(command: String, value: String?) {
                if ("debug.flag.list" == command) {
                    APLogger.info(
                        "DebugFeatures",
                        "Registered feature flags:\n" + features.joinToString("\n") {
                            it.id + ": " + isFeatureFlagEnabled(it.id) + ". " + it.description
                        })
                    return
                }
                if (value.isNullOrEmpty()) {
                    APLogger.error(
                        "DebugFeatures",
                        "Command $command requires argument: feature flag name. Execute debug.flag.list to list all flags"
                    )
                    return
                }
                // Any command reaching this line other than debug.flag.on, which here means
                // debug.flag.off, sets the flag to false.
                toggleFeatureFlag(value.trim(), "debug.flag.on" == command)
            }

            override fun commands(): Set<String> {
                return setOf("debug.flag.on", "debug.flag.off", "debug.flag.list")
            }
        })
    }
}
