/*
 * IapService that does no work. initialize and destroy are empty, and every request answers at
 * once, on the caller's thread, through the stored callback with an UnsupportedOperationException.
 * If no callback is set, requests are dropped without any result.
 */
package com.drabelix.tvbridge.common

import android.app.Activity

/**
 * Placeholder implementation for [IapService].
 */
open class NullIapService : IapService {

    /**
     * Null until setCallback is called; the safe calls below skip reporting while it is unset.
     */
    private var callback: IapCallback? = null

    override fun initialize() {

    }

    override fun destroy() {

    }

    override fun getProducts(skus: List<String>) {
        callback?.getProductsFinished(UnsupportedOperationException())
    }

    override fun purchase(activity: Activity, sku: String) {
        callback?.purchaseFinished(UnsupportedOperationException())
    }

    override fun checkNewPurchases() {
        callback?.checkNewPurchasesFinished(UnsupportedOperationException())
    }

    override fun acknowledgeReceipt(receipt: String) {
        // An exception is passed here, so listeners see acknowledgement as failed rather than
        // successful.
        callback?.acknowledgeReceiptFinished(UnsupportedOperationException())
    }

    /**
     * Passing null detaches the callback, so later requests report nothing.
     */
    override fun setCallback(callback: IapCallback?) {
        this.callback = callback
    }
}
