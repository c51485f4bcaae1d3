/*
 * Converts an intent's extras into a map of strings, recursing into nested bundles.
 */
package com.calletro.ui.utils

import android.content.Intent
import android.os.Bundle

/**
 * Nested entries are not filtered, so a null nested value becomes the string "null".
 */
private fun bundleToMap(bundle: Bundle): Map<String, Any> = bundle.keySet().associateWith { key ->
    when (val value = bundle.get(key)) {
        is Bundle -> bundleToMap(value)
        else -> value.toString()
    }
}

fun intentDataToMap(intent: Intent): Map<String, Any> {
    // An intent with no extras yields an empty map.
    val bundle = intent.extras ?: return mapOf()

    return bundle.keySet()?.let { keys ->
        keys.associateWith { key -> bundle.get(key) }
            .filterValues { it != null }
            .mapValues { entry ->
                when (val value = requireNotNull(entry.value)) {
                    is Bundle -> bundleToMap(value)
                    else -> value.toString()
                }
            }
    } ?: mapOf()
}
