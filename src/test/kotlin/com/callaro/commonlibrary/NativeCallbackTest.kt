/*
 * Calls each result callback of the auth, purchase, push and web view completion classes once with
 * a short text, after the game's native library is loaded. A test passes as long as no call
 * throws, because no return value is inspected. The last test instead checks the single log line
 * MethodInvoker writes for a call.
 */
package com.callaro.commonlibrary

import com.callaro.commonlibrary.login.AuthCompleteImplementation
import com.callaro.commonlibrary.purchase.PurchaseCompleteImplementation
import com.callaro.gpppushservice.PushEventCompleteImplementation
import com.callaro.gppwebview.GppWebViewCompleteImplementation
import com.callaro.gppwebview.MethodInvoker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Each forwarder reaches the game's native library: a method the library lacks throws UnsatisfiedLinkError. */
@RunWith(RobolectricTestRunner::class)
class NativeCallbackTest {
    init {
        // The initializer runs for each test instance, so the library is loaded before any
        // forwarder is called; the path is resolved against the working directory.
        System.load(File("target/native/libgamenative.so").absolutePath)
    }

    @Test
    fun authForwardsEveryResult() {
        AuthCompleteImplementation().run {
            OnInitCompleteReceived("init")
            OnLoginCompleteReceived("login")
            OnSilentLoginCompleteReceived("silent")
            OnLogoutCompleteReceived("logout")
        }
    }

    @Test
    fun purchaseForwardsEveryResult() {
        PurchaseCompleteImplementation().run {
            initComplete("init")
            refreshComplete("refresh")
            getPurchasesComplete("purchases")
            purchaseComplete("purchase")
            consumeComplete("consume")
            restoreComplete("restore")
            restoreAllComplete("restoreAll")
            getCountryCodeComplete("KR")
        }
    }

    @Test
    fun pushAndWebViewForwardEveryResult() {
        PushEventCompleteImplementation().run {
            onTokenReceived("token")
            onPermissionGranted("granted")
        }
        GppWebViewCompleteImplementation().webViewCompleteReceived("200", "done")
    }

    @Test
    fun methodInvokerLogsTheCall() {
        MethodInvoker().invokeMethod("open", JSONObject().put("id", 1))
        // The log line joins method and message with two spaces, and single() fails if the call
        // logged more than one line under that tag.
        assertEquals("Method: open  Message: {\"id\":1}", ShadowLog.getLogsForTag("METHODINVOKER 2.0.0").single().msg)
    }
}
