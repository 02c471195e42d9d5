package com.callaro.gppwebview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GppWebViewActivityTest {
    private val results = Results()

    private fun start(json: String?): GppWebViewActivity {
        // Set before building, because the activity reports while it is created; bad JSON is
        // reported from onCreate.
        GppWebViewHandler.webViewComplete = results
        // setup() drives the activity through create, start and resume, so the page has loaded and
        // the views are bound when it returns.
        return Robolectric.buildActivity(GppWebViewActivity::class.java, Intent().putExtra("dataJson", json)).setup().get()
    }

    /**
     * True when the activity's web view client kept the page from loading.
     */
    private fun navigate(activity: GppWebViewActivity, url: String) = activity.findViewById<WebView>(R.id.gppWebview).navigate(url)

    @Test
    fun pageLoadsWithItsDataAndTheCallbackSchemeEndsIt() {
        // Enum options travel as ordinals, so WHITE here is its ordinal number.
        val activity = start(dataJson("https://example.com/", "title" to "Notice", "userAgent" to " Game/1",
            "backgroundColor" to GppWebViewBackgroundColor.WHITE.ordinal))
        val webView = activity.findViewById<WebView>(R.id.gppWebview)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals("Notice", activity.findViewById<TextView>(R.id.webview_header_text).text.toString())
        // The data's user agent is appended to the default string, so only the ending is checked,
        // leading space included.
        assertTrue(webView.settings.userAgentString.endsWith(" Game/1"))
        assertEquals(Color.WHITE, shadowOf(webView).backgroundColor)

        assertFalse(navigate(activity, "https://example.com/next"))
        assertTrue(navigate(activity, "game://done?code=1"))
        // Here the message is the bare URL; the fragment and the view wrap it in JSON.
        assertEquals(listOf("200" to "game://done?code=1"), results.received)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeBackBadUrlAndBadJsonGive999() {
        // Four activities each report once, in this order; messages are compared only up to " :",
        // so any detail after that is ignored.
        start(dataJson()).findViewById<ImageButton>(R.id.webview_close_button).performClick()
        start(dataJson()).onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val badUrl = start(dataJson("file:///sdcard/page.html"))
        start("{ not json")
        assertEquals(listOf("999", "999", "999", "999"), results.codes)
        assertEquals(listOf("onCloseButton", "on back button down close", "url is not valid", "onCreate parse dataJson fail"),
            results.received.map { it.second.substringBefore(" :") })
        assertTrue(badUrl.isFinishing)
    }

    @Test
    fun rotationFollowsTheData() {
        // Ordinals map to orientations in enum order: 0 unspecified, 1 user landscape, 2 user
        // portrait, 3 user.
        val orientations = GppWebViewRotation.values().map { start(dataJson("https://example.com/", "rotation" to it.ordinal)).requestedOrientation }
        assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER), orientations)
    }

    @Test
    fun linksGoToOtherApps() {
        val activity = start(dataJson("https://example.com/", "openLinkOutBrowser" to true))
        assertLinksGoToOtherApps({ navigate(activity, it) }, { shadowOf(activity).nextStartedActivity })
    }
}
