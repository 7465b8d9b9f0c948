// Stand-in for the billing names that BillingDataSource imports, and for the Play store behind the billing
// client: a catalog that the example or a test fills as a store console would, and the purchases it has made.
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

class AcknowledgeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingConnectionListener {
    fun onSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchaseUpdateListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class ProductDetailsResult(val detailsList: List<ProductDetails>?)

/** Answers the catalog's products of the asked ids and types. */
suspend fun BillingClient.fetchProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    PlayStore.catalog.filter { p -> params.productList.any { it.productId == p.productId && it.productType == p.productType } }
)

object PlayStore {
    val catalog = ArrayList<ProductDetails>()
    val purchases = ArrayList<Purchase>()

    /** Answers a purchase flow for a product: unpaid (cancelled, no purchases); only tests replace it. */
    var checkout: (ProductDetails) -> Pair<BillingResult, MutableList<Purchase>?> =
        { BillingResult(BillingClient.BillingResponseCode.USER_CANCELED) to null }
}
