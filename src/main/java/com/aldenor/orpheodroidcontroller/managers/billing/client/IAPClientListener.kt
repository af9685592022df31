/*
 * Receives an IAPClient's connection changes and product or purchase updates.
 */
package com.aldenor.orpheodroidcontroller.managers.billing.client

interface IAPClientListener {
    fun onIAPConnectionChanged(isConnected: Boolean)
    fun onIAPProductsUpdated()
}
