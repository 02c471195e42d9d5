/*
 * Opens the web view through GppWebViewHandler.openWebView, which shows it as a fragment tagged
 * "GPP_WEBVIEW" over a plain activity's content view. Fragment changes run on the main looper, so
 * open and navigate idle it before views or results are read. Unlike the activity, the fragment
 * sends each message as JSON whose "data" field holds the URL or the reason. The tests also check
 * margins and zoom, and check that opening a second page while one is shown answers "-1" to that
 * caller and leaves the first page running.
 */
package com.callaro.gppwebview

import android.app.Activity
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GppWebViewFragmentTest {
    /**
     * A bare framework Activity is enough as host, because the fragment brings its own layout.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = Results()

    /**
     * Null until a fragment with this tag has been added.
     */
    private fun fragment() = activity.fragmentManager.findFragmentByTag("GPP_WEBVIEW")

    private fun open(json: String): View? {
        GppWebViewHandler.openWebView(activity, json, results)
        idle()
        // Null when no fragment with the tag has a view after the looper drains.
        return fragment()?.view
    }

    /**
     * Idles after the check, because ending the page removes the fragment in a later transaction.
     */
    private fun navigate(view: View, url: String) = view.findViewById<WebView>(R.id.gppWebview).navigate(url).also { idle() }

    @Test
    fun pageLoadsWithItsDataAndTheCallbackSchemeEndsIt() {
        val view = open(dataJson("https://example.com/", "title" to "Notice", "marginLeft" to 5, "marginTop" to 10,
            "userAgent" to " Game/1", "zoom" to true, "backgroundColor" to GppWebViewBackgroundColor.BLACK.ordinal))!!
        // The fragment's view sits directly in the activity's content frame.
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), view.parent)
        val webView = view.findViewById<WebView>(R.id.gppWebview)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals("Notice", view.findViewById<TextView>(R.id.webview_header_text).text.toString())
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        // Only left and top come from the data, so right and bottom keep their 0 default.
        assertEquals(listOf(5, 10, 0, 0), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))
        assertTrue(webView.settings.userAgentString.endsWith(" Game/1"))
        assertTrue(webView.settings.builtInZoomControls)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)

        assertFalse(navigate(view, "https://example.com/next"))
        assertTrue(navigate(view, "game://done?code=1"))
        assertEquals(listOf("200"), results.codes)
        assertEquals("game://done?code=1", JSONObject(results.received[0].second).getString("data"))
        // The fragment can still be found by its tag, but it is no longer added.
        assertFalse(fragment()!!.isAdded)
    }

    @Test
    fun closeBackBadUrlAndBadJsonGive999() {
        open(dataJson())!!.findViewById<ImageButton>(R.id.webview_close_button).performClick()
        idle()
        val back = open(dataJson())!!
        // A full press is sent, down and then up, as the system would deliver it; the reason text
        // differs from the activity's.
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        // An ftp URL is refused like the activity's file URL.
        open(dataJson("ftp://example.com/"))
        open("{ not json")
        assertEquals(listOf("999", "999", "999", "999"), results.codes)
        assertEquals(listOf("onCloseButton", "back key pressed", "url is not valid", "parse dataJson fail"),
            results.received.map { JSONObject(it.second).getString("data").substringBefore(" :") })
        // fragment() returns the last one opened, which must also have ended.
        assertFalse(fragment()!!.isAdded)
    }

    @Test
    fun secondOpenWhileShownGivesMinusOne() {
        val view = open(dataJson())!!
        val second = Results()
        // No idle is needed, because the refusal reaches the second caller at once.
        GppWebViewHandler.openWebView(activity, dataJson(), second)
        assertEquals(listOf("-1"), second.codes)
        view.findViewById<ImageButton>(R.id.webview_close_button).performClick()
        idle()
        // Closing reports only to the caller whose page was shown.
        assertEquals(listOf("999"), results.codes)
        assertEquals(listOf("-1"), second.codes)
    }

    @Test
    fun linksGoToOtherApps() {
        val view = open(dataJson("https://example.com/", "openLinkOutBrowser" to true))!!
        assertLinksGoToOtherApps({ navigate(view, it) }, { shadowOf(activity).nextStartedActivity })
        // From here on, Robolectric fails any started intent that no installed activity resolves.
        // The mailto, tel and market links have none, yet navigation must still be reported as
        // kept from loading.
        shadowOf(activity.application).checkActivities(true)
        for (url in listOf("mailto:help@example.com", "tel:0123", "market://details?id=com.other.app")) {
            assertTrue(url, navigate(view, url))
        }
    }
}
