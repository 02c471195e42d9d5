/*
 * Process-wide singleton that wraps Firebase Analytics: init stores the activity, obtains the
 * FirebaseAnalytics instance and enables collection, and the other methods turn strings or bundles
 * into events, default parameters and user properties. sendEvent still works before init by
 * logging through the default FirebaseApp context. Every other method dereferences
 * firebaseAnalytics with !! and throws NullPointerException unless init ran first. The e-commerce
 * senders take an item bundle built by createItemBundle.
 */
package com.callaro.gppfirebase

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

class GppFirebaseAnalytics {
    var mainActivity: Activity? = null
    var firebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        /**
         * Created on the first getInstance call and then kept in this static field for the life of
         * the process.
         */
        private var instance: GppFirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(): GppFirebaseAnalytics {
            if (instance == null)
                instance = GppFirebaseAnalytics()
            return instance!!
        }
    }

    fun init(activity: Activity) {
        this.mainActivity = activity
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        // Collection is switched on every time init runs, overriding an earlier disabled state.
        firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)
    }

    fun sendEvent(name: String, params: String) {
        // params must be JSON object text; malformed text throws JSONException before any event is
        // logged.
        val jsonObject = JSONObject(params)
        val bundle = Bundle()
        for (key in jsonObject.keys()) {
            // Each value is flattened to its string form, so {"level":3} arrives as the String "3"
            // under key level.
            bundle.putString(key, jsonObject[key].toString())
        }

        // run yields logEvent's Unit, which is non-null, so the fallback below runs only when
        // firebaseAnalytics is null.
        firebaseAnalytics?.run {
            logEvent(name, bundle)
        } ?: run{
            // Firebase 객체가 없으면 기본 FirebaseApp 컨텍스트로 전송
            val app = FirebaseApp.getInstance()
            // FirebaseApp.getInstance throws IllegalStateException if the default app has not been
            // initialized.
            FirebaseAnalytics.getInstance(app.applicationContext).logEvent(name, bundle)
        }
    }

    // 공통으로 들어갈 이벤트 파라메터 추가
    fun addCommonEventParameters(key: String, value: String) {
        // Each call wraps the single key and value in a new bundle.
        val bundle = Bundle()
        bundle.putString(key, value)
        firebaseAnalytics!!.setDefaultEventParameters(bundle)
    }

    fun setUserProperty(key: String, value: String) {
        firebaseAnalytics!!.setUserProperty(key, value)
    }

    fun setUserId(userId: String) {
        firebaseAnalytics!!.setUserId(userId)
    }

    fun sendViewProduct(item: Bundle, currency: String, price: Long) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // The item is wrapped as a one-element ITEMS array, and price goes into VALUE exactly as
        // given.
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf<Parcelable>(item))
        bundle.putLong(FirebaseAnalytics.Param.VALUE, price)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
    }

    fun sendAddWishList(item: Bundle, currency: String, price: Long) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // Same bundle layout as sendViewProduct, logged as ADD_TO_WISHLIST.
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf<Parcelable>(item))
        bundle.putLong(FirebaseAnalytics.Param.VALUE, price)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)
    }

    fun sendAddCart(item: Bundle, currency: String, price: Long) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // Same bundle layout as sendViewProduct, logged as ADD_TO_CART.
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf<Parcelable>(item))
        bundle.putLong(FirebaseAnalytics.Param.VALUE, price)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle)
    }

    /**
     * Firebase Analytics 파라메터 상품 아이템 Bundle번들을 만들어주는 함수
     */
    fun createItemBundle(name: String, productId: String, price: Long, currency: String): Bundle {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, "gpp")
        bundle.putLong(FirebaseAnalytics.Param.PRICE, price)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // Quantity is fixed at 1, so createItemBundle("Gem", "gem_100", 1200, "KRW") yields PRICE
        // 1200, and sendAddCart with price 1200 logs VALUE 1200 for it.
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1)
        return bundle
    }
}
