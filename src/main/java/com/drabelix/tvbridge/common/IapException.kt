/*
 * An IAP exception that carries a status string next to the usual message and cause; the companion
 * object defines the named status values.
 */
package com.drabelix.tvbridge.common

/**
 * Wrapper class for IAP errors, carrying a status code.
 */
open class IapException(val status: String, message: String, cause: Exception?) : Exception(message, cause) {

    companion object {
        const val STATUS_ALREADY_PURCHASED = "ALREADY_PURCHASED"

        const val STATUS_FAILED = "FAILED"

        const val STATUS_INVALID_SKU = "INVALID_SKU"

        const val STATUS_NOT_SUPPORTED = "NOT_SUPPORTED"
    }

    /**
     * With no cause, the message is built from the status, for example "In-app payment failed:
     * FAILED".
     */
    constructor(status: String) : this(status, "In-app payment failed: $status", null)

    /**
     * Uses the cause's message when there is one, and otherwise falls back to the status-based
     * text.
     */
    constructor(status: String, cause: Exception?)
            : this(status, cause?.message ?: "In-app payment failed: $status", cause)
}
