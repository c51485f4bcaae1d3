/*
 * Routes purchase analytics events, identified by name, to hooks that do nothing by default, so a
 * subclass overrides only the hooks it needs. routeEvent returns true when it claims an event and
 * false to let other adapters try it. Timed start and end events are never claimed.
 */
package com.calletro.analytics.adapters

import com.calletro.util.APLogger
import java.util.TreeMap

open class AnalyticsPurchaseAdapter : IAnalyticsAdapter {

    enum class AnalyticsEvents(val value : String) {
        PurchaseTriggered("purchase_triggered"),
        PurchaseSuccess("purchase_success"),
        PurchaseCanceled("purchase_canceled"),
        PurchaseFailed("purchase_failed");
    }

    enum class AnalyticsParamsKeys(val value : String) {
        PurchaseName("purchase_name"),
        PurchaseId("purchase_id"),
        PurchasePrice("purchase_price"),
        PurchaseType("purchase_type"),
        RiversConfigurationId("rivers_configuration_id"),
        BuildVersion("build_version"),
        ScreenName("screen_name"),
        FailureError("failure_error"),
        CurrencyCode("currency_code"),
        PriceNumeric("price_numeric"),
        IsTrial("is_trial")

    }

    enum class PurchaseTypeKeys(val value : String) {
        Subscription("Subscription"),
        NonConsumable("Non-consumable"),
        Consumable("Consumable");
    }

    companion object {
        private const val TAG = "AnalyticsPurchaseAdapter"
    }

    override fun routeTimedEventStart(event: String?, params: TreeMap<String, String>?): Boolean {
        return false
    }

    /**
     * Known purchase events are claimed even when their hook is empty; a null event or an unknown
     * name returns false.
     */
    override fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean {

        if (event == null)return false

        when (event){
            // Known events require non-null params, because the !! throws NullPointerException
            // when they are absent.
            AnalyticsEvents.PurchaseTriggered.value -> onPurchaseTriggered(params!!)
            AnalyticsEvents.PurchaseSuccess.value -> onPurchaseSuccess(params!!)
            AnalyticsEvents.PurchaseCanceled.value -> onPurchaseCanceled(params!!)
            AnalyticsEvents.PurchaseFailed.value -> onPurchaseFailed(params!!)
            else -> {
                // If there is no handling for this event we break and pass it to other adapters.
                if (AnalyticsEvents.values().map { type -> type.value }.contains(event)) {
                    // Reached only if a constant is added to AnalyticsEvents without a branch
                    // above; the event is logged and still claimed.
                    APLogger.error(TAG, "Missing handler for event $event")
                } else {
                    return false
                }
            }
        }

        return true
    }

    override fun routeTimedEventEnd(event: String?, params: TreeMap<String, String>?): Boolean {
        return false
    }

    /**
     * Receives the same params map that was passed to routeEvent.
     */
    open fun onPurchaseTriggered(params: Map<String, String>) {
    }

    open fun onPurchaseSuccess(params: Map<String, String>) {
    }

    open fun onPurchaseCanceled(params: Map<String, String>) {
    }

    open fun onPurchaseFailed(params: Map<String, String>) {
    }
}
