/*
 * Drives GppFirebaseAnalytics against a real Firebase start and checks the FA log lines that the
 * analytics library writes. It covers events with common parameters, the user property and user
 * id, sending before init, and commerce events built around one item bundle. Every test begins
 * with startFirebase. Results arrive asynchronously, so the assertions wait on the log rather than
 * reading it once.
 */
package com.callaro.gppfirebase

import android.app.Activity
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GppFirebaseAnalyticsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val analytics = GppFirebaseAnalytics.getInstance()

    @Before
    fun start() = startFirebase()

    @Test
    fun eventsParametersAndUserReachAnalytics() {
        analytics.init(activity)
        analytics.addCommonEventParameters("server", "asia")
        analytics.setUserProperty("tier", "gold")
        analytics.setUserId("player-7")
        analytics.sendEvent("stage_clear", """{"stage":3,"boss":{"hp":9}}""")
        // Nested objects go out as their JSON text, and the common parameter set earlier is merged
        // into the event.
        awaitAnalytics("name=stage_clear,", "server=asia", "stage=3", "boss={\"hp\":9}")
        awaitAnalytics("Setting user property: tier, gold")
        awaitAnalytics("Setting user property: user_id(_id), player-7")
    }

    @Test
    fun sendEventBeforeInitGoesThroughTheDefaultApp() {
        // With the field null the event still shows up in the log, so sendEvent does not depend on
        // init having run.
        analytics.firebaseAnalytics = null
        analytics.sendEvent("boot", """{"step":"splash"}""")
        awaitAnalytics("name=boot,", "step=splash")
    }

    @Test(expected = JSONException::class)
    fun paramsThatAreNotAnObjectThrow() {
        // Parameters must be a JSON object; the array text makes parsing throw JSONException,
        // which the test expects.
        analytics.sendEvent("bad", "[1]")
    }

    @Test
    fun commerceEventsCarryTheOneItem() {
        analytics.init(activity)
        val item = analytics.createItemBundle("Gem pack", "gem_100", 1200, "KRW")
        // The bundle holds the id, the name, a fixed brand gpp, the price as a Long, the currency
        // and a quantity of 1.
        assertEquals(listOf("gem_100", "Gem pack", "gpp", 1200L, "KRW", 1L), listOf("item_id", "item_name", "item_brand", "price", "currency", "quantity").map { item.get(it) })
        analytics.sendViewProduct(item, "KRW", 1200)
        analytics.sendAddWishList(item, "KRW", 1200)
        analytics.sendAddCart(item, "KRW", 1200)
        for (event in listOf("view_item", "add_to_wishlist", "add_to_cart")) {
            // All three events carry the same currency, value and a one-element items list holding
            // the bundle.
            awaitAnalytics("name=$event,", "currency=KRW", "value=1200", "items=[Bundle[{", "item_id=gem_100")
        }
    }
}
