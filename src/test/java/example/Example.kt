/*
 * Simulates the Flutter host around SubscriptionPlugin with the in-memory channel stubs and runs a
 * sample sequence of Dart calls. FlutterHost records every call the plugin invokes back on
 * wee_subscription. call() waits on the main looper until a new record appears and treats that
 * record as the answer.
 */
package example

import android.os.Looper
import app.subscription.SubscriptionPlugin
import billing.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.RecurrenceMode
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter engine and the Dart side: a new SubscriptionPlugin on wee_subscription and a FlutterActivity. */
class FlutterHost {
    private val messenger = BinaryMessenger()

    /** What came back to Dart: the plugin's calls, and "notImplemented" answers. */
    val received = ArrayList<MethodCall>()

    init {
        // Registered before the plugin attaches, so every invokeMethod the plugin makes lands in
        // received.
        messenger.dartListeners["wee_subscription"] = { received.add(it) }
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        val plugin = SubscriptionPlugin()
        // callFromDart answers notImplemented until a handler is set on the channel, so attaching
        // must come before any call.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /** Sends a Dart call and lets the main looper run until an answer has come; returns it, or null. */
    fun call(method: String, arguments: Any?): MethodCall? {
        // Any entry past this index arrived because of this call.
        val before = received.size
        messenger.callFromDart("wee_subscription", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun notImplemented() {
                received.add(MethodCall("notImplemented", null))
            }
        })
        // The answer may come on a later main-looper task, so the loop drains the looper and
        // sleeps 5 ms between checks. It gives up after 5000 ms, and getOrNull then returns null.
        val end = System.currentTimeMillis() + 5000
        while (received.size == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Only the first new entry counts; later ones stay in received.
        return received.getOrNull(before)
    }

    companion object {
        /** Fills the store's catalog as a store console would. */
        fun fillCatalog() {
            fun phase(price: String, micros: Long, mode: Int) = ProductDetails.PricingPhase(price, micros, "USD", mode)
            // An intro phase of $4.99 comes first, then an endless $9.99 phase; the tests expect
            // $9.99 as weekly's price.
            val phases = listOf(phase("$4.99", 4_990_000, RecurrenceMode.FINITE_RECURRING), phase("$9.99", 9_990_000, RecurrenceMode.INFINITE_RECURRING))
            val offer = ProductDetails.SubscriptionOfferDetails("weekly-offer", ProductDetails.PricingPhases(phases))
            PlayStore.catalog.add(ProductDetails("weekly", "subs", listOf(offer), null))
            // Product types must match the types queried, since the catalog filter compares both
            // id and type.
            PlayStore.catalog.add(ProductDetails("lifetime", "inapp", null, ProductDetails.OneTimePurchaseOfferDetails("$29.99")))
        }
    }
}

/** The start: run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        FlutterHost.fillCatalog()
        val host = FlutterHost()
        for ((method, arguments) in listOf(
            "initSubProIds" to mapOf("prod" to listOf("lifetime"), "sub" to listOf("weekly")),
            "buyProduct" to "weekly",
            "buyProduct" to "unknown",
            "shareApp" to null
        )) {
            println("Dart -> $method $arguments")
            val answer = host.call(method, arguments)
            // A null answer prints as null null.
            println("Dart <- ${answer?.method} ${answer?.arguments}")
        }
    }
}
