/*
 * Tests GppWebView as a bare view, built straight from GPPWebViewData.deserializeJson and added to
 * the content frame by the test itself. The tests read the children by index: 0 is the header, 1
 * the close button and 2 the page. Reports still go through GppWebViewHandler.webViewComplete.
 * Ending the page in any way detaches the view from its parent.
 */
package com.callaro.gppwebview

import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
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
class GppWebViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = Results()

    /** The host adds the view over its screen, as the game does. */
    private fun show(json: String = dataJson()): GppWebView {
        // Set before construction so that reports made while building are recorded too.
        GppWebViewHandler.webViewComplete = results
        return GppWebView(activity, GPPWebViewData.deserializeJson(json)).also {
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it)
        }
    }

    /**
     * Index 2 is the WebView, after the header and the close button.
     */
    private fun GppWebView.navigate(url: String) = (getChildAt(2) as WebView).navigate(url)

    @Test
    // Robolectric's WebView keeps no frame of its own, so only the header's and button's are read.
    fun pageLoadsLaidOutUnderItsHeaderAndTheCallbackSchemeEndsIt() {
        val view = show()
        // In a 1080 by 1920 frame the header spans the full width and is 100 tall. The close
        // button is the 100-wide square at its right end: 1080 - 100 = 980.
        view.layout(0, 0, 1080, 1920)
        val (header, close, page) = (0..2).map { view.getChildAt(it) }
        assertEquals(listOf(0, 0, 1080, 100), listOf(header.left, header.top, header.right, header.bottom))
        assertEquals(listOf(980, 0, 1080, 100), listOf(close.left, close.top, close.right, close.bottom))
        assertEquals("https://example.com/", shadowOf(page as WebView).lastLoadedUrl)

        assertFalse(view.navigate("https://example.com/next"))
        // A URL matching the scheme prefix is enough to end the page, with or without a query.
        assertTrue(view.navigate("game://done"))
        assertEquals(listOf("200"), results.codes)
        assertEquals("game://done", JSONObject(results.received[0].second).getString("data"))
        // Ending the page removes the view from the content frame.
        assertNull(view.parent)
    }

    @Test
    fun closeAndBackGive999() {
        show().getChildAt(1).performClick()
        val back = show()
        // The view consumes the key-down itself, so the host sees no back press.
        assertTrue(back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Reasons are compared whole here, and the back reason matches the activity's wording.
        assertEquals(listOf("onCloseButton", "on back button down close"), results.received.map { JSONObject(it.second).getString("data") })
        assertEquals(listOf("999", "999"), results.codes)
        assertNull(back.parent)
    }

    @Test
    fun linksGoToOtherApps() {
        val view = show(dataJson("https://example.com/", "openLinkOutBrowser" to true))
        assertLinksGoToOtherApps({ view.navigate(it) }, { shadowOf(activity).nextStartedActivity })
    }
}
