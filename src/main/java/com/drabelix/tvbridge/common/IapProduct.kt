/*
 * Holds the display and identifying data for one in-app product. type is a plain String, and the
 * companion constants name its values.
 */
package com.drabelix.tvbridge.common

/**
 * Base class for an inapp product.
 */
open class IapProduct(
    val title: String,
    val description: String,
    val price: String,
    val icon: String,
    val type: String,
    val sku: String
) {

    companion object {

        const val TYPE_CONSUMABLE = "CONSUMABLE"

        const val TYPE_ENTITLED = "ENTITLED"

        const val TYPE_SUBSCRIPTION = "SUBSCRIPTION"
    }
}
