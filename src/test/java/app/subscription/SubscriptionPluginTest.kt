/*
 * Drives SubscriptionPlugin through FlutterHost against the PlayStore stub under Robolectric, and
 * checks the answers to price loading and purchases and the notImplemented fallback. Each test
 * fills the catalog before it builds a host. Afterwards the store's shared lists and checkout are
 * reset, so tests never see each other's products or purchases.
 */
package app.subscription

import billing.PlayStore
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import example.FlutterHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SubscriptionPluginTest {
    /**
     * Keeps the default cancelling checkout so clearStore can restore it after a test replaces it.
     */
    private val unpaid = PlayStore.checkout
    private lateinit var host: FlutterHost

    @Before
    fun start() {
        FlutterHost.fillCatalog()
        host = FlutterHost()
    }

    @After
    fun clearStore() {
        PlayStore.catalog.clear()
        PlayStore.purchases.clear()
        PlayStore.checkout = unpaid
    }

    /**
     * Loads lifetime as a one-time product and weekly as a subscription; the plugin answers by
     * invoking initSubProIds back on the channel.
     */
    private fun init() = host.call("initSubProIds", mapOf("prod" to listOf("lifetime"), "sub" to listOf("weekly")))!!

    private fun buy(id: String) = host.call("buyProduct", id)!!.arguments as Map<*, *>

    @Test
    fun loadsRecurringAndOneTimePrices() {
        val answer = init()
        assertEquals("initSubProIds", answer.method)
        // The weekly price is its $9.99 infinite-recurring phase, not the $4.99 finite phase
        // listed first.
        assertEquals(mapOf("success" to true, "data" to mapOf("weekly" to "$9.99", "lifetime" to "$29.99")), answer.arguments)
    }

    @Test
    fun initWithSubIdsLoadsSubscriptionsAlone() {
        val answer = host.call("initWithSubIds", listOf("weekly"))!!
        assertEquals(mapOf("success" to true, "data" to mapOf("weekly" to "$9.99")), answer.arguments)
    }

    @Test
    fun missingIdFailsUntilALaterInitFindsIt() {
        // Index 1 is lifetime, because fillCatalog adds weekly first.
        val lifetime = PlayStore.catalog.removeAt(1)
        assertEquals(mapOf("success" to false, "data" to mapOf("weekly" to "$9.99")), init().arguments)
        PlayStore.catalog.add(lifetime)
        assertEquals(mapOf("success" to true, "data" to mapOf("weekly" to "$9.99", "lifetime" to "$29.99")), init().arguments)
    }

    @Test
    fun paidPurchaseAnswersRevenueAcknowledgesAndLogs() {
        // This checkout returns one PURCHASED purchase with token-1, which the stub also adds to
        // PlayStore.purchases.
        PlayStore.checkout = { BillingResult(BillingResponseCode.OK) to mutableListOf(Purchase("token-1", Purchase.PurchaseState.PURCHASED)) }
        init()
        val answer = buy("weekly")
        assertEquals(2, answer["code"])
        assertEquals(mapOf("af_revenue" to 3.1437, "af_content_id" to "weekly", "af_currency" to "USD"), answer["data"])
        assertTrue(PlayStore.purchases.single().isAcknowledged)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("sub_weekly") })
    }

    @Test
    fun unpaidMissingAndFailedPurchasesAnswerTheirCodes() {
        init()
        // Code 0 is for an id that was never loaded, 1 for the default cancelled checkout, and 3
        // once checkout reports ERROR.
        assertEquals(0, buy("unknown")["code"])
        assertEquals(1, buy("lifetime")["code"])
        PlayStore.checkout = { BillingResult(BillingResponseCode.ERROR) to null }
        assertEquals(3, buy("lifetime")["code"])
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("shareApp", null)!!.method)
    }
}
