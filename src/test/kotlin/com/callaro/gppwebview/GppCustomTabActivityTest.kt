/*
 * Runs the custom-tab sign-in flow. openCustomTab starts GppCustomTabActivity for a result from
 * the host, and that activity then launches a browser. The redirect or the user's return decides
 * the code reported to the Results listener. A matching redirect is also stored for the host,
 * where getStoredAuthData can read it once. The last test only checks that the web view layout
 * inflates with its views.
 */
package com.callaro.gppwebview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GppCustomTabActivityTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = Results()

    /**
     * Each open checks that the activity was started for a result with request code 200, then runs
     * it through setup as the system would.
     */
    private fun open(url: String, useUnSupportBrowser: Boolean = false): ActivityController<GppCustomTabActivity> {
        GppWebViewHandler.openCustomTab(host, url, "game://auth", useUnSupportBrowser, results)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(listOf(GppCustomTabActivity::class.java.name, 200), listOf(started.intent.component!!.className, started.requestCode))
        return Robolectric.buildActivity(GppCustomTabActivity::class.java, started.intent).setup()
    }

    /**
     * newIntent delivers the redirect to the running tab, as a browser's view intent would.
     */
    private fun redirect(tab: ActivityController<GppCustomTabActivity>, uri: String) =
        tab.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun tabOpensInTheFirstSupportedBrowserAndTheCallbackIsStoredOnce() {
        installApp("org.mozilla.firefox")
        installApp("com.brave.browser")
        val tab = open("https://auth.example/login")
        val launched = shadowOf(tab.get()).nextStartedActivity
        // With firefox and brave installed, brave is chosen, and the intent is bound to its
        // package.
        assertEquals(listOf("com.brave.browser", "https://auth.example/login"), listOf(launched.`package`, launched.dataString))

        redirect(tab, "game://auth?code=9")
        // The code is checked only after a pause and resume, and exactly one 200 answer is
        // expected.
        tab.pause().resume()
        assertEquals(listOf("200"), results.codes)
        val result = JSONObject(results.received[0].second)
        // The answer carries the redirect URI together with the browser's package name and
        // version.
        assertEquals(listOf("game://auth?code=9", "com.brave.browser", "1.2.3"),
            listOf(result.getString("data"), result.getString("browserPackageName"), result.getString("browserVersion")))
        assertTrue(tab.get().isFinishing)

        assertEquals("game://auth?code=9", GppWebViewHandler.getStoredAuthData(host))
        // The stored redirect is handed out once; a second read gives null.
        assertNull(GppWebViewHandler.getStoredAuthData(host))
        // A second flow stores code=10, which clearStoredAuthData removes before it is ever read.
        redirect(open("https://auth.example/login"), "game://auth?code=10")
        GppWebViewHandler.clearStoredAuthData(host)
        assertNull(GppWebViewHandler.getStoredAuthData(host))
    }

    @Test
    fun otherRedirectUserBackAndEmptyUrlGiveTheirCodes() {
        installApp("com.android.chrome")
        redirect(open("https://auth.example/login"), "https://auth.example/other")
        open("https://auth.example/login").pause().resume()
        open("")
        // A redirect to another URI gives 995, a return without a redirect gives 999 and an empty
        // URL gives 996, in that order.
        assertEquals(listOf("995", "999", "996"), results.codes)
    }

    @Test
    fun unsupportedBrowsersOnlyWhenAllowed() {
        installApp("com.other.browser")
        open("https://auth.example/login")
        // A browser outside the supported list gives 998 when useUnSupportBrowser is false.
        assertEquals(listOf("998"), results.codes)
        val tab = open("https://auth.example/login", useUnSupportBrowser = true)
        val launched = shadowOf(tab.get()).nextStartedActivity
        // When allowed, the view intent has no package, so the system picks the browser, and no
        // new code is reported.
        assertEquals(listOf(null, "https://auth.example/login"), listOf(launched.`package`, launched.dataString))
        assertEquals(listOf("998"), results.codes)
    }

    @Test
    fun webViewLayoutInflatesItsViews() {
        // Inflating with no parent checks that the layout resolves to its constraint root and that
        // its ids exist.
        val view = LayoutInflater.from(host).inflate(R.layout.gpp_web_view, null)
        assertTrue(view is ConstraintLayout && view.id == R.id.root_container)
        assertNotNull(view.findViewById<TextView>(R.id.webview_header_text))
        assertNotNull(view.findViewById<ImageButton>(R.id.webview_close_button))
        assertNotNull(view.findViewById<WebView>(R.id.gppWebview))
    }
}
