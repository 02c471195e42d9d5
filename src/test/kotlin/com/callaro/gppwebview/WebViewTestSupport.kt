/*
 * Shared helpers for the three test classes. Results records each callback report, idle drains the
 * main looper, and dataJson builds the data string that every test passes in. WebView.navigate
 * asks the view's client about a link as the engine would. installApp registers an app in
 * Robolectric's package manager, and assertLinksGoToOtherApps walks a fixed list of links,
 * checking the intent started for each. The order in that list matters: an intent link to an app
 * falls back to the store until installApp adds the app, then opens the app.
 */
package com.callaro.gppwebview

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Records each report as a pair of result code and message, in arrival order.
 */
class Results : GppWebViewComplete {
    val received = mutableListOf<Pair<String, String>>()
    /**
     * Recomputed on each read, so it includes reports made after an earlier read.
     */
    val codes get() = received.map { it.first }

    override fun webViewCompleteReceived(resultCode: String, message: String) {
        received += resultCode to message
    }
}

/**
 * Runs every task queued on the main looper, including posted fragment transactions.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun dataJson(url: String = "https://example.com/", vararg more: Pair<String, Any>): String =
    JSONObject(mapOf("url" to url, "schemes" to JSONArray(listOf("game://")), *more)).toString()

/**
 * The page navigates to [url]: the WebView engine hands the request to the client that the web view
 * set, which answers whether it kept the page from loading.
 */
fun WebView.navigate(url: String): Boolean = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
    // The request looks like a tapped link: main frame, GET, with a gesture, no redirect and no
    // headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
})

/** Installs an app whose activity takes [action] on [schemes], with a launcher entry. */
fun installApp(pkg: String, action: String = Intent.ACTION_VIEW, vararg schemes: String = arrayOf("http", "https")) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = pkg
        versionName = "1.2.3"
        // Marked installed and enabled so the package manager treats the app as present.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true; flags = ApplicationInfo.FLAG_INSTALLED }
    })
    val component = ComponentName(pkg, "$pkg.Main")
    packageManager.addActivityIfNotPresent(component)
    // DEFAULT and BROWSABLE let the activity match implicit view intents launched from web links.
    packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        schemes.forEach { addDataScheme(it) }
    })
    // The launcher entry gives the package a main activity as well as its link handler.
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/**
 * The links that every web view hands to other apps, given how it navigates ([open] answers whether
 * the web view kept the page from loading) and the intent then started.
 */
fun assertLinksGoToOtherApps(open: (String) -> Boolean, started: () -> Intent?) {
    // Requires the link to be kept from loading and an intent to have started. Action, data and
    // package are compared as one list, so a failure shows all three.
    fun assertStarts(url: String, action: String, data: String, pkg: String? = null) {
        assertTrue(url, open(url))
        val intent = started()!!
        assertEquals(listOf(action, data, pkg), listOf(intent.action, intent.dataString, intent.`package`))
    }
    // mailto links become send-to intents, and tel links become dial intents, not calls.
    assertStarts("mailto:help@example.com", Intent.ACTION_SENDTO, "mailto:help@example.com")
    assertStarts("tel:0123", Intent.ACTION_DIAL, "tel:0123")
    // Before the app is installed, an intent link naming a package opens that package's store
    // page.
    assertStarts("intent://open#Intent;scheme=other;package=com.other.app;end", Intent.ACTION_VIEW, "market://details?id=com.other.app")
    installApp("com.other.app", Intent.ACTION_VIEW, "other")
    assertStarts("intent://open#Intent;scheme=other;package=com.other.app;end", Intent.ACTION_VIEW, "other://open", "com.other.app")
    // Without a package, the link becomes a plain view of its scheme URL for any app.
    assertStarts("intent://open#Intent;scheme=other;end", Intent.ACTION_VIEW, "other://open")
    assertStarts("market://details?id=com.other.app", Intent.ACTION_VIEW, "market://details?id=com.other.app")
    // A web link to another site leaves too, since every caller sets openLinkOutBrowser.
    assertStarts("https://elsewhere.example/", Intent.ACTION_VIEW, "https://elsewhere.example/")
}
