/*
 * Checks GppWebViewHandler's package lookups against apps installed into the Robolectric package
 * manager with installApp. It covers which browser counts as default, which one is picked for kid
 * support, whether some app can handle a URL's scheme, and the view intent for an external
 * browser. Each test starts with none of these apps installed, so the first assertions show the
 * empty case.
 */
package com.callaro.gppwebview

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserQueriesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun supportedAndDefaultBrowsers() {
        // With no browser installed, the default lookup gives null.
        assertNull(GppWebViewHandler.defaultBrowserPackageName(activity))
        installApp("com.other.browser")
        // Any browser can be the default, but com.other.browser is not accepted for kid support.
        assertEquals("com.other.browser", GppWebViewHandler.defaultBrowserPackageName(activity))
        assertNull(GppWebViewHandler.supportKidBrowserPackageName(activity))
        assertFalse(GppWebViewHandler.canUseKidSupportBrowser(activity))

        installApp("org.mozilla.firefox")
        installApp("com.vivaldi.browser")
        // Firefox is installed first, yet vivaldi is returned, so install order does not decide
        // the pick.
        assertEquals("com.vivaldi.browser", GppWebViewHandler.supportKidBrowserPackageName(activity))
        assertTrue(GppWebViewHandler.canUseKidSupportBrowser(activity))
    }

    @Test
    fun intentAvailableForEachSchemeItKnows() {
        val urls = listOf("http://a.example/", "https://a.example/", "samsungapps://x", "onestore://x",
            "market://details?id=x", "intent://x#Intent;scheme=game;end", "mailto:a@b.example", "tel:1")
        // Every listed URL needs a matching handler, and none is found before the apps are
        // installed.
        urls.forEach { assertFalse(it, GppWebViewHandler.isIntentAvailable(activity, it)) }
        installApp("com.viewer", Intent.ACTION_VIEW, "http", "https", "samsungapps", "onestore", "market", "game", "ftp")
        installApp("com.mail", Intent.ACTION_SENDTO, "mailto")
        installApp("com.dialer", Intent.ACTION_DIAL, "tel")
        urls.forEach { assertTrue(it, GppWebViewHandler.isIntentAvailable(activity, it)) }
        // ftp is registered for VIEW yet still gives false, so a scheme the handler does not know
        // is refused whatever is installed.
        assertFalse(GppWebViewHandler.isIntentAvailable(activity, "ftp://a.example/"))
    }

    @Test
    fun openExternalBrowserStartsTheUrl() {
        GppWebViewHandler.openExternalBrowser(activity, "https://a.example/")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://a.example/"), listOf(started.action, started.dataString))
    }
}
