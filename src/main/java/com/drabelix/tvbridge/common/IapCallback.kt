/*
 * Each IAP operation reports back through a pair of overloads, one for a result and one for an
 * exception. The exception is the only exception: receipt acknowledgement uses a single method
 * whose exception is null on success.
 */
package com.drabelix.tvbridge.common

/**
 * Receives the results of [IapService] operations.
 */
interface IapCallback {

    fun getProductsFinished(result: List<IapProduct>, missing: List<String>)

    fun getProductsFinished(exception: Exception)

    fun purchaseFinished(result: IapPurchase)

    fun purchaseFinished(exception: Exception)

    fun acknowledgeReceiptFinished(exception: Exception?)

    fun checkNewPurchasesFinished(result: List<IapPurchase>)

    fun checkNewPurchasesFinished(exception: Exception)
}
