package com.drabelix.tvbridge.common

import android.app.Activity

/**
 * Interface for IAP service implementations.
 */
interface IapService {

    /**
     * Called after the service has been created.
     */
    fun initialize()

    /**
     * Called when the service is no longer needed.
     */
    fun destroy()

    /**
     * Requests the products for the given SKUs.
     *
     * @see [IapCallback.getProductsFinished]
     */
    fun getProducts(skus: List<String>)

    /**
     * Starts a purchase of the given SKU.
     *
     * @see [IapCallback.purchaseFinished]
     */
    fun purchase(activity: Activity, sku: String)

    /**
     * Checks for new purchases.
     *
     * @see [IapCallback.checkNewPurchasesFinished]
     */
    fun checkNewPurchases()

    /**
     * Acknowledges the given receipt.
     *
     * @see [IapCallback.acknowledgeReceiptFinished]
     */
    fun acknowledgeReceipt(receipt: String)

    /**
     * Sets the callback instance for the service.
     */
    fun setCallback(callback: IapCallback?)
}
