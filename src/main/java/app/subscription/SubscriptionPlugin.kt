/*
 * Bridges the Flutter method channel wee_subscription to a BillingDataSource for Google Play
 * subscriptions and one-time products. onMethodCall builds the billing manager on the first init
 * call and starts purchase flows. Outcomes go back to Dart as separate invokeMethod calls,
 * buyResult and initSubProIds, not through the call's result. An activity must be attached before
 * any init call, since the manager is built with it and every reply is posted on its UI thread.
 */
package app.subscription

import com.android.billingclient.api.ProductDetails
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SubscriptionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    BillingListener {

    private lateinit var methodChannel: MethodChannel

    private var billingManager: BillingDataSource? = null

    /**
     * Set in onAttachedToActivity; while it is null, no replies are posted.
     */
    private var activity: FlutterActivity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "wee_subscription")
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "initWithSubIds" -> {
                // The manager is built only once; later init calls just refresh products and keep
                // the ids from the first call.
                if (billingManager == null) {
                    // The whole argument list is taken as subscription ids, with no one-time
                    // products.
                    billingManager = BillingDataSource(
                        activity!!,
                        call.arguments as List<String>,
                        emptyList(),
                        this
                    )
                } else {
                    billingManager!!.refreshProducts()
                }
            }
            "initSubProIds" -> {
                // Both entries must be present; sub goes in as subscriptions and prod as one-time
                // products.
                val prod: List<String> = call.argument("prod")!!
                val sub: List<String> = call.argument("sub")!!

                if (billingManager == null) {
                    billingManager = BillingDataSource(activity!!, sub, prod, this)
                } else {
                    billingManager!!.refreshProducts()
                }
            }
            "buyProduct" -> {
                val productId = call.arguments as String
                // With no manager yet the call does nothing. Each callback sends buyResult with a
                // code: 0 missing, 1 cancelled, 2 ready, 3 failed.
                billingManager?.launchPurchaseFlow(productId, object : PurchaseListener {
                    override fun onProductMissing() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 0))
                        }
                    }

                    override fun onPurchaseReady(product: ProductDetails) {
                        // Currency and price come from the first pricing phase of the first offer,
                        // or an empty string and 0 when absent.
                        val currencyCode =
                            product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode
                                ?: ""
                        val priceMicros =
                            product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros
                                ?: 0L
                        // Micros become units, then are multiplied by 0.63: 4990000 micros gives
                        // 4.99 * 0.63 = 3.1437 before MoneyUtil.round with 5.
                        val revenue = MoneyUtil.round(priceMicros.toDouble() / 1000000 * 0.63, 5)
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod(
                                "buyResult", mapOf(
                                    "code" to 2,
                                    "data" to mapOf(
                                        "af_revenue" to revenue,
                                        "af_content_id" to product.productId,
                                        "af_currency" to currencyCode,
                                    )
                                )
                            )
                        }
                    }

                    override fun onPurchaseFailed() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 3))
                        }
                    }

                    override fun onPurchaseCancelled() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 1))
                        }
                    }
                })
            }
            else -> {
                result.notImplemented()
            }
        }

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
    }

    override fun onDetachedFromActivity() {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops Dart calls from reaching this plugin after engine detach.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onProductsLoaded(
        success: Boolean,
        subs: List<ProductDetails>,
        prod: List<ProductDetails>
    ) {
        val prices = HashMap<String, String>()
        subs.forEach { item ->
            // Price of the last infinitely recurring phase of the first offer
            val price = item.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.fold("") { acc, phase ->
                when (phase.recurrenceMode) {
                        // For phases [trial FINITE_RECURRING, 9.99 INFINITE_RECURRING] the fold
                        // yields the 9.99 formatted price; with no infinite phase it stays empty.
                        ProductDetails.RecurrenceMode.INFINITE_RECURRING -> {
                            phase.formattedPrice
                        }
                        else -> acc
                    }
            } ?: ""
            prices[item.productId] = price;
        }
        // One-time products are added second, so an id in both lists ends up with its one-time
        // price.
        prod.forEach { item ->
            val price = item.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            prices[item.productId] = price;
        }
        // Channel calls are posted to the activity's UI thread, as Flutter platform channels
        // require.
        activity?.runOnUiThread {
            replySubProIds(success, prices)
        }
    }

    /**
     * Dart receives success and the product id to formatted price map built in onProductsLoaded.
     */
    private fun replySubProIds(success: Boolean, prices: HashMap<String, String>) {
        methodChannel.invokeMethod("initSubProIds", hashMapOf(
            "success" to success,
            "data" to prices
        ))
    }
}
