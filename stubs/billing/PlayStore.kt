// Stand-in for the Play store behind the billing client: a catalog that the example or a test fills as a store
// console would, and the purchases it has made.
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

object PlayStore {
    val catalog = ArrayList<ProductDetails>()
    val purchases = ArrayList<Purchase>()

    /** Answers a purchase flow for a product: unpaid (cancelled, no purchases); only tests replace it. */
    var checkout: (ProductDetails) -> Pair<BillingResult, MutableList<Purchase>?> =
        { BillingResult(BillingClient.BillingResponseCode.USER_CANCELED) to null }
}
