/*
 * Wraps the Play Billing client behind IAPClient for one-time in-app products. Building an
 * instance creates the client and starts a connection. Once setup succeeds, owned purchases are
 * queried, and those in the purchased state are acknowledged and their product ids cached. Product
 * details arrive only after loadProductDetails is called on a live connection, and the cached
 * details back both price lookup and the purchase flow. Every result comes in through the listener
 * interfaces this class implements, and the class reports connection changes and cache growth to
 * its single IAPClientListener.
 */
package com.aldenor.orpheodroidcontroller.managers.billing.client

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager

class GoogleIAPClientImpl(context: Context): IAPClient,
    PurchasesUpdatedListener,
    BillingClientStateListener,
    ProductDetailsResponseListener,
    PurchasesResponseListener
{

    private var clientListener: IAPClientListener? = null

    // IAPClient methods

    private var isServiceConnected: Boolean = false
        set(value) {
            field = value
            // Every assignment notifies the listener, including one that repeats the current
            // value, such as a second disconnect.
            clientListener?.onIAPConnectionChanged(value)
        }

    // Product ids from purchases in the purchased state; ids are only ever added here, never
    // removed.
    private val purchasedProductIds: MutableSet<String> = mutableSetOf()

    // Answers from the cache only, so it stays false until the purchase query made after
    // connecting has returned.
    override fun isPurchased(productId: String): Boolean {
        return purchasedProductIds.contains(productId)
    }

    // Product details keyed by product id; a later response for the same id replaces the stored
    // entry.
    private val availableProducts: MutableMap<String, ProductDetails> = mutableMapOf()

    // Needs both a live connection and cached details for the id. Otherwise it shows a short toast
    // and tries to reconnect, but it does not retry the purchase. The outcome of a launched flow
    // comes back through onPurchasesUpdated.
    override fun purchase(productId: String, activity: Activity) {
        val pd: ProductDetails? = availableProducts[productId]
        if (isServiceConnected && pd != null) {
            val prdParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build()
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(prdParams)).build()
            billingClient?.launchBillingFlow(activity, params)
        } else {
            Toast.makeText(
                activity,
                TranslationManager.getInstance().getTranslationForDefaultLocale(activity, "tour_purchase_not_available"),
                Toast.LENGTH_SHORT
            ).show()
            startClientConnection()
        }
    }

    // Null until details for the id have loaded, or when the product has no one-time offer.
    override fun getPrice(productId: String): String? {
        return availableProducts[productId]?.formattedPrice()
    }

    // Does nothing while disconnected, so callers must call again after
    // onIAPConnectionChanged(true); results arrive in onProductDetailsResponse.
    override fun loadProductDetails(productIds: List<String>) {
        if (isServiceConnected) {
            val queryProductDetailsParams = makeProductDetailsQuery(productIds)
            billingClient?.queryProductDetailsAsync(queryProductDetailsParams, this)
        }
    }

    override fun setListener(listener: IAPClientListener?) {
        clientListener = listener
    }

    // Client Initialization

    init {
        // Order matters: the client must exist before startConnection, which is skipped on a null
        // client.
        initBillingClient(context)
        startClientConnection()
    }

    // Billing Client wrapper

    private fun initBillingClient(context: Context) {
        Log.d(TAG, "initBillingClient()")
        // The client lives in the companion, so all instances share it; only the first instance
        // builds it, and that first instance stays its purchase listener.
        if (billingClient == null) {
            // Pending one-time purchases are allowed; while pending they are not in the purchased
            // state, so onPurchasesLoaded drops them.
            val pendingPurchaseParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            val billingClientBuilder = BillingClient.newBuilder(context)
                .setListener(this).enablePendingPurchases(pendingPurchaseParams)
            billingClient = billingClientBuilder.enableAutoServiceReconnection().build()
        }
    }

    private fun startClientConnection() {
        // Does nothing once connected; the setup outcome arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        if (!isServiceConnected) {
            Log.d(TAG, "startClientConnection()")
            billingClient?.startConnection(this)
        }
    }

    private fun updatePurchaseStatus() {
        // Queries only INAPP purchases; the answer arrives in onQueryPurchasesResponse.
        if (isServiceConnected) {
            val queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            billingClient?.queryPurchasesAsync(queryPurchasesParams, this)
        }
    }

    // Product utils

    private fun makeProductDetailsQuery(productIds: List<String>): QueryProductDetailsParams {
        // Each id becomes one INAPP product entry in a single batched query.
        val productIdList = productIds.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        return QueryProductDetailsParams.newBuilder().setProductList(productIdList).build()
    }

    private fun filterPurchasedProducts(products: List<Purchase>): List<Purchase> {
        return products.filter { it.isPurchased() }
    }

    private fun acknowledgePurchases(purchases: List<Purchase>) {
        purchases.forEach { p ->
            if (!p.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(p.purchaseToken)
                    .build()
                val listener = AcknowledgePurchaseResponseListener {
                    // The acknowledgement result is ignored.
                }
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams, listener)
            }
        }
    }

    private fun addPurchasedProducts(products: List<Purchase>) {
        var isUpdated = false
        for (p in products) {
            Log.d(TAG, "addPurchasedProducts: ${p.products.size} products added")
            // addAll sits before the || so short-circuiting never skips it. isUpdated turns true
            // if any purchase added a new id. For example, with {a} cached, purchases [a] then [b]
            // give false and then true.
            isUpdated = purchasedProductIds.addAll(p.products) || isUpdated
        }
        if (isUpdated) {
            clientListener?.onIAPProductsUpdated()
        }
    }

    private fun addAvailableProducts(products: List<ProductDetails>) {
        val oldSize = availableProducts.size
        for (p in products) {
            availableProducts[p.productId] = p
            Log.d(TAG, "addAvailableProduct: ${p.productId}")
        }
        // Only a change in size triggers the callback, so refreshed details for ids already cached
        // replace the entries silently. For example, with 2 cached and a response holding those
        // same 2, no notification is sent.
        if (oldSize != availableProducts.size) {
            clientListener?.onIAPProductsUpdated()
        }
    }

    // Callbacks

    private fun onPurchasesLoaded(purchases: List<Purchase>) {
        // Filtering comes first, so only purchased items are acknowledged and cached.
        val purchasedList = filterPurchasedProducts(purchases)
        acknowledgePurchases(purchasedList)
        addPurchasedProducts(purchasedList)
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected()")
        isServiceConnected = false
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished(${billingResult.responseCode})")
        if (billingResult.isOk()) {
            // The flag is set before querying because updatePurchaseStatus does nothing while it
            // is false. A failed setup leaves the flag false, and no retry happens until
            // startClientConnection runs again, for example from purchase.
            isServiceConnected = true
            updatePurchaseStatus()
        }
    }

    override fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult) {
        Log.d(TAG, "onProductDetailsResponse(${billingResult.responseCode})")
        if (billingResult.isOk()) {
            // A failed response leaves the cache unchanged.
            result.productDetailsList.let { addAvailableProducts(it) }
        }
    }

    // This is called on startup, to query current purchases.
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        Log.d(TAG, "onQueryPurchasesResponse(${billingResult.responseCode})")
        if (billingResult.isOk()) {
            onPurchasesLoaded(purchases)
        }
    }

    // This method is called when purchases are updated.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated(${billingResult.responseCode})")
        if (billingResult.isOk()) {
            // A null list is treated as empty, so nothing is cached or reported.
            onPurchasesLoaded(purchases ?: emptyList())
        }
    }

    companion object {
        private const val TAG = "GoogleIAPClientImpl"
        private var billingClient: BillingClient? = null
    }
}
