package com.callaro.gppwebview

import android.content.Intent
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GppCustomTabActivityTest {
    private val results = mutableListOf<Pair<String, String>>()
    private val listener = object : GppWebViewComplete {
        override fun webViewCompleteReceived(resultCode: String, message: String) {
            results += resultCode to message
        }
    }

    @Test
    fun missingUrlFinishesWith996() {
        GppWebViewHandler.webViewComplete = listener
        val activity = Robolectric.buildActivity(GppCustomTabActivity::class.java, Intent()).setup().get()
        assertEquals(listOf("996"), results.map { it.first })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewLayoutInflatesItsViews() {
        val view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.gpp_web_view, null)
        assertTrue(view is ConstraintLayout && view.id == R.id.root_container)
        assertNotNull(view.findViewById<TextView>(R.id.webview_header_text))
        assertNotNull(view.findViewById<ImageButton>(R.id.webview_close_button))
        assertNotNull(view.findViewById<WebView>(R.id.gppWebview))
    }
}
