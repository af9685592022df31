/*
 * Singleton between the app and the billing client. It sets up that client and listens to it. When
 * the client connects, it gathers product IDs from the current TourML application's tour
 * references and asks the client for their details. When the client reports updated products, it
 * broadcasts ACTION_UPDATE so in-process screens can refresh. Purchase checks, prices and the
 * purchase flow go straight to the client.
 */
package com.aldenor.orpheodroidcontroller.managers.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldenor.orpheodroidcontroller.managers.billing.client.GoogleIAPClientImpl
import com.aldenor.orpheodroidcontroller.managers.billing.client.IAPClient
import com.aldenor.orpheodroidcontroller.managers.billing.client.IAPClientListener
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager

object IAPManager : IAPClientListener {

    private val TAG = "IAPManager"
    /**
     * Action of the local broadcast sent after products are updated; receivers must register with
     * the same LocalBroadcastManager.
     */
    val ACTION_UPDATE = "IAPManager_UPDATE"

    /**
     * Both fields are lateinit, so init must run before any other call or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var iapClient: IAPClient

    fun init(context: Context) {
        Log.d(TAG, "init()")
        broadcastManager = LocalBroadcastManager.getInstance(context)

        // Create IAP client instance
        iapClient = GoogleIAPClientImpl(context)

        iapClient.setListener(this)
    }

    /**
     * Check if a product is purchased
     */
    fun isPurchased(productId: String): Boolean {
        Log.d(TAG, "isPurchased($productId)")

        // While TourMLManager reports being on site, every product counts as purchased without
        // asking the billing client.
        if (TourMLManager.isOnSite())
            return true

        return iapClient.isPurchased(productId)
    }

    /**
     * Launch purchase flow
     */
    fun purchase(activity: Activity, productId: String) {
        Log.d(TAG, "purchase($productId)")
        iapClient.purchase(productId, activity)
    }

    /**
     * Get price label of product
     */
    fun getPrice(productId: String): String? {
        Log.d(TAG, "getPrice($productId)")
        return iapClient.getPrice(productId)
    }

    fun buildPurchaseLabel(context: Context, productId: String): String {
        val purchaseText = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_purchase_needed")
        val productPrice = getPrice(productId)
        if (productPrice != null) {
            // For example, with a price of "1.99" the label is the translated purchase text
            // followed by " - 1.99"; with no loaded price only the translated text is returned.
            return "$purchaseText - ${productPrice}"
        }
        return purchaseText
    }

    /**
     * Ask billing for product details once the connection is completed
     */
    private fun loadProductDetails() {
        Log.d(TAG, "loadProductDetails()")

        // Get product IDs
        val productIds = findApplicationProductIds()
        // An empty list means no billing request is made, for example when no application is
        // loaded or no tour has a SKU property.
        if(productIds.isEmpty()) {
            Log.d(TAG, "No product IDs found")
            return
        }

        // Ask billing for these details
        iapClient.loadProductDetails(productIds)
    }

    private fun findApplicationProductIds(): List<String> {
        val productIds: MutableList<String> = ArrayList()

        // If we have a current application
        val application = TourMLManager.getInstance().currentApplication
        if (application != null) {

            // Browse references
            val applicationReferences = application.tourRefList
            if (applicationReferences != null) {

                // Loop on references to build product ID list
                for (tourRef in applicationReferences) {
                    val productId = TourMLManager.getInstance().getProperty(tourRef, "tour_in_app_purchase_sku", null)
                    // Each tour reference gives its "tour_in_app_purchase_sku" property; missing
                    // or blank values are skipped and duplicates are kept.
                    if (productId != null && !productId.isBlank()) {
                        productIds.add(productId)
                    }
                }

                return productIds
            }
        }

        return emptyList()
    }

    /**
     * IAPClientListener
     */
    override fun onIAPConnectionChanged(isConnected: Boolean) {
        Log.d(TAG, "onIAPConnectionChanged()")

        // If connection is OK
        if (isConnected) {
            // Load product infos
            loadProductDetails()
        }
    }

    /**
     * IAPClientListener
     */
    override fun onIAPProductsUpdated() {
        Log.d(TAG, "onIAPProductsUpdated()")
        // Broadcast action
        broadcastManager.sendBroadcast(Intent(ACTION_UPDATE))
    }
}
