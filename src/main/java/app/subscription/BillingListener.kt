/*
 * Callback for loaded product details, flagging whether every requested id was found.
 */
package app.subscription

import com.android.billingclient.api.ProductDetails

interface BillingListener {

    fun onProductsLoaded(
        allLoaded: Boolean,
        subsDetails: List<ProductDetails>,
        inAppDetails: List<ProductDetails>
    )
}
