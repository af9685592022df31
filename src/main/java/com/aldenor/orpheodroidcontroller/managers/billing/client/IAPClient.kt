/*
 * Contract for in-app purchases: check ownership, start a purchase, read prices, load product
 * details and register one listener.
 */
package com.aldenor.orpheodroidcontroller.managers.billing.client

import android.app.Activity

interface IAPClient {
    fun isPurchased(productId: String): Boolean
    fun purchase(productId: String, activity: Activity)
    fun getPrice(productId: String): String?

    fun loadProductDetails(productIds: List<String>)
    fun setListener(listener: IAPClientListener?)
}
