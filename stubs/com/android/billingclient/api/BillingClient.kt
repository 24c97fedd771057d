// Plain stand-in for Google Play's billing client (the version that MainActivity calls is served by no registry here).
// It sells nothing: it answers unpaid, and holds a purchase only when a test puts one in `purchases`.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult?)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult?)
}

/** A purchase read from its JSON: productId, purchaseState, acknowledged, purchaseToken. */
class Purchase(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val purchaseState = json.getInt("purchaseState")
    val purchaseToken: String = json.getString("purchaseToken")
    var isAcknowledged = json.optBoolean("acknowledged")
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(private val billingResult: BillingResult, val purchasesList: List<Purchase>) {
        val responseCode get() = billingResult.responseCode
        fun getBillingResult() = billingResult
    }
}

class SkuDetails(val sku: String) {
    /**
     * The title here is the product id; Google Play gives the product's own title.
     */
    val title = sku
}

/** Each params class is its own builder here: newBuilder() starts it, build() ends it. */
class SkuDetailsParams {
    internal var skus = listOf<String>()
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(type: String) = this
    fun build() = this
    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    fun setSkuDetails(skuDetails: SkuDetails) = this
    fun build() = this
    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams {
    internal var purchaseToken: String? = null
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this
    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingClient private constructor(val listener: PurchasesUpdatedListener) {
    val purchases = mutableListOf<Purchase>()
    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Ready at once, with setup reported before returning; Google Play's client connects to
        // the Play service and reports later.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), purchases.toList())

    /**
     * Answers before returning, with one SkuDetails per requested id; Google Play's client looks
     * them up in the store and answers later.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it) }.toMutableList())

    /** No store to pay in: the flow starts, then the user is told it was cancelled. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Acknowledged at once and locally; Google Play's client sends this to the store and
        // answers later.
        purchases.find { it.purchaseToken == params.purchaseToken }?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }
}
