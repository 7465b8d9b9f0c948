/*
 * Receives the single outcome of each purchase launch: missing, failed, cancelled or ready.
 */
package app.subscription

import com.android.billingclient.api.ProductDetails

interface PurchaseListener {
    fun onProductMissing()

    fun onPurchaseFailed()

    fun onPurchaseCancelled()

    fun onPurchaseReady(productDetails: ProductDetails)
}
