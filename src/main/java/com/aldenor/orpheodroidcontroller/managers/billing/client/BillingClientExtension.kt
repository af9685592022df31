/*
 * Small helpers over Play Billing types: read the price of the one-time offer, test a result for
 * the OK response code, and test a purchase for the purchased state.
 */
package com.aldenor.orpheodroidcontroller.managers.billing.client

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * Returns on-demand price formatted according to the price locale.
 */
fun ProductDetails.formattedPrice(): String? = oneTimePurchaseOfferDetails?.formattedPrice

fun BillingResult.isOk(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

fun Purchase.isPurchased(): Boolean = purchaseState == Purchase.PurchaseState.PURCHASED
