package com.drabelix.tvbridge.common

/**
 * Base class for a new inapp purchase.
 */
open class IapPurchase(
    val sku: String,
    val userId: String,
    val receipt: String)
