/*
 * Wraps a Play Billing client for one activity: it connects when built, loads product details for
 * the given subscription and one-time ids, and drives one purchase at a time. A successful setup
 * sets the connected flag and starts a background query. That query stores its results and reports
 * them through BillingListener. launchPurchaseFlow looks up those stored details, so it finds
 * products only after the query finishes. Purchase outcomes arrive in onPurchasesUpdated and go to
 * the PurchaseListener passed to the latest launch.
 */
package app.subscription

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity builds the client, hosts the billing flow and supplies the analytics instance.
 */
internal class BillingDataSource(
    private val activity: Activity,
    private val subSkuIds: List<String>,
    private val prodIds: List<String>,
    private val billingListener: BillingListener
) : BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * The client sends purchase results back to this object. Pending purchases are enabled, so
     * onPurchasesUpdated can receive purchases not yet in PURCHASED state, which it skips when
     * acknowledging.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this).enablePendingPurchases().build()
    /**
     * queryProducts replaces this whole list. It stays empty until the first query finishes, so
     * earlier lookups report the product as missing.
     */
    private var subsDetails: List<ProductDetails> = ArrayList()
    private var inAppDetails: List<ProductDetails> = ArrayList()
    /**
     * Each launchPurchaseFlow call sets this, so later results go only to the latest listener.
     */
    private var purchaseListener: PurchaseListener? = null
    /**
     * Kept so onPurchasesUpdated can report which product was bought; cleared when a launch is
     * refused.
     */
    private var selectedProduct: ProductDetails? = null
    /**
     * Gates launchPurchaseFlow. It is true only between a successful setup and the next
     * disconnect, and nothing here reconnects.
     */
    private var connected = false

    init {
        // The connection is asynchronous; its outcome arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // A non-OK setup leaves connected false and the product lists empty, so every later launch
        // reports the product missing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.e("BillingSet", "Finis")
            connected = true
            refreshProducts()
        }

    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {

        // OK counts as success only with a non-null list, because && binds tighter than ||.
        // ITEM_ALREADY_OWNED counts as success even without a list, and forEach then does nothing.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null || result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            purchases?.forEach {
                // Only completed purchases are acknowledged; pending ones wait for a later update.
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!it.isAcknowledged) {
                        val params =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken)
                                .build()
                        // Inside this callback, it is the BillingResult, not the purchase.
                        billingClient.acknowledgePurchase(
                            params
                        ) { onAcknowledged(it) }
                    }
                }
            }
            // Fires once per update, after the acknowledgements have started but before they have
            // finished.
            purchaseListener?.onPurchaseReady(selectedProduct!!)

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only fresh purchases are logged, not already-owned ones; for example, product id
                // premium_month logs the event sub_premium_month.
                FirebaseAnalytics.getInstance(activity).logEvent("sub_${selectedProduct?.productId}", null)
            }
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseListener?.onPurchaseCancelled()
        } else {
            purchaseListener?.onPurchaseFailed()
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.e("BillingSet", "Disconnected")
        connected = false
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        // The acknowledgement result is ignored.
    }

    /**
     * Subscriptions are searched first, so an id found in both lists launches as a subscription.
     */
    fun launchPurchaseFlow(id: String, cb: PurchaseListener) {
        purchaseListener = cb
        var product = subsDetails.find { it.productId == id }
        var fromInapp = false
        if (product == null) {
            product = inAppDetails.find { it.productId == id }
            if (product != null) {
                fromInapp = true
            }
        }
        when {
            // A product that is found while the client is disconnected is reported as cancelled,
            // not failed.
            product != null && connected -> {
                selectedProduct = product

                val billingParams: BillingFlowParams.ProductDetailsParams.Builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)

                if (!fromInapp){
                    // Subscriptions need an offer token, and the first offer in the product's list
                    // is always used.
                    billingParams.setOfferToken(product.subscriptionOfferDetails!!.first().offerToken)
                }
                val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(billingParams.build())).build()
                // The outcome arrives later in onPurchasesUpdated, not as a return value here.
                billingClient.launchBillingFlow(activity, flowParams)

            }
            else -> {
                selectedProduct = null
                if (product == null) {
                    purchaseListener?.onProductMissing()
                } else {
                    purchaseListener?.onPurchaseCancelled()
                }
            }
        }
    }


    /**
     * Returns at once; the reload runs in the background.
     */
    fun refreshProducts() {
        queryProducts()
    }

    suspend fun queryInAppDetails(): List<ProductDetails>? {
        // An empty id list returns an empty list without contacting the billing service.
        if (prodIds.isNullOrEmpty()) {
            return ArrayList()
        } else {
            /*
             * Creating a list of QueryProductDetailsParams.Product,
             * one for each product id
             */
            val products = ArrayList<QueryProductDetailsParams.Product>(prodIds.size)

            for (item in prodIds) {
                val product = QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType("inapp").build()
                products.add(product)
            }

            /**
             * Creating the main instance of QueryProductDetailsParams
             * by setting the product list
             */
            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()

            // productDetailsList may be null, hence the nullable return; queryProducts turns null
            // into an empty list.
            return withContext(Dispatchers.IO) {
                billingClient.queryProductDetails(params).productDetailsList
            }
        }
    }

    suspend fun querySubDetails(): List<ProductDetails>? {
        // Same steps as queryInAppDetails, but with the product type subs.
        if (subSkuIds.isNullOrEmpty()) {
            return ArrayList()
        } else {
            /*
             * Creating a list of QueryProductDetailsParams.Product,
             * one for each subscription id
             */
            val products = ArrayList<QueryProductDetailsParams.Product>(subSkuIds.size)

            for (item in subSkuIds) {
                val product = QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType("subs").build()
                products.add(product)
            }

            /**
             * Creating the main instance of QueryProductDetailsParams
             * by setting the product list
             */
            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()

            return withContext(Dispatchers.IO) {
                billingClient.queryProductDetails(params).productDetailsList
            }
        }
    }


    private fun queryProducts() {
        GlobalScope.launch {
            // Both queries run at the same time, and coroutineScope waits for both before the
            // listener is called.
            coroutineScope {
                val subsDeferred = async {
                    querySubDetails()
                }

                val inAppDeferred = async {
                    queryInAppDetails()
                }

                // Null results become empty lists, so the fields never hold null.
                subsDetails = subsDeferred.await() ?: emptyList()
                inAppDetails = inAppDeferred.await() ?: emptyList()
            }
            // allLoaded compares counts only. With two subscription ids and one product id, it is
            // true when three details come back in total. The callback runs on a background
            // thread.
            billingListener.onProductsLoaded(
                subsDetails.size + inAppDetails.size == prodIds.size + subSkuIds.size,
                subsDetails,
                inAppDetails
            )
        }
    }
}
