/*
 * Each source's prefix matches its constant's name; e.g. ctx has the prefix "ctx".
 */
package com.calletro.analytics.mapper

/** Where a mapped param's value comes from, by its prefix in the rule. */
enum class ValueSourceType(val prefix: String) {
    analyticsCustomProperties("analyticsCustomProperties"),
    ctx("ctx")
}
