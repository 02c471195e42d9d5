/*
 * Shows a page in a full-screen view and ends with a single result sent through
 * GppWebViewHandler.webViewComplete. init sets focus, builds a title bar, close button and
 * WebView, clears stored web data, and then loads the URL. The WebViewClient checks each
 * navigation: a URL that starts with a callback scheme ends the view with code "200", and mail,
 * phone, intent and market links go to other apps. The close button, or the back key with no
 * history left, ends the view with "999". completeHandler sends the JSON result, clears the
 * listener, removes this view and destroys the WebView.
 */
package com.callaro.gppwebview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import org.json.JSONObject
import java.net.URL

class GppWebView(context: Context, private val webViewData: GPPWebViewData) : ViewGroup(context) {
    private val TAG = "GppWebView"

    private val webView: WebView = WebView(context)
    private val textView: TextView = TextView(context)
    private val closeButton: ImageButton = ImageButton(context)

    /**
     * Focus lets dispatchKeyEvent receive the back key.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()

        setupUI()
        setupWebView()

        Log.d(TAG, "loadUrl = ${webViewData.url}")
        // The page loads only after setupWebView, so the settings, the client and the cleared
        // storage all apply to the first request.
        webView.loadUrl(webViewData.url)
    }

    private fun setupUI() {
        textView.text = webViewData.title
        textView.setTextColor(Color.WHITE)
        textView.textSize = 18f
        textView.setBackgroundColor(Color.DKGRAY)
        addView(textView)

        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeButton.setBackgroundColor(Color.TRANSPARENT)
        closeButton.setOnClickListener {
            Log.d(TAG, "onCloseButtonClick")
            completeHandler("999", "onCloseButton")
        }
        addView(closeButton)

        addView(webView)
    }

    /**
     * A fixed header 100 pixels high: the title spans the full width and the close button sits
     * over its right 100 pixels. For a 1080x1920 view, the button covers 980..1080 and the WebView
     * covers rows 100..1920.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        textView.layout(0, 0, width, 100)
        closeButton.layout(width - 100, 0, width, 100)
        webView.layout(0, 100, width, height)
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.setJavaScriptEnabled(true)
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        settings.setBuiltInZoomControls(webViewData.zoom)
        settings.setDisplayZoomControls(false)
        settings.setDomStorageEnabled(true)
        // Appends to the default agent, so the Chrome token that completeHandler reads stays in
        // place.
        settings.setUserAgentString(settings.getUserAgentString() + webViewData.userAgent)

        // backgroundColor is compared with enum ordinals, and any other value gives a transparent
        // background.
        webView.setBackgroundColor(when (webViewData.backgroundColor) {
            GppWebViewBackgroundColor.WHITE.ordinal -> Color.WHITE
            GppWebViewBackgroundColor.BLACK.ordinal -> Color.BLACK
            else -> Color.TRANSPARENT
        })

        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                try {
                    val url: String? = request?.url.toString()
                    Log.d(TAG, "shouldOverrideUrlLoading url string : $url")

                    // The cache is cleared each time a navigation is checked.
                    view?.clearCache(true)
                    if (request?.url != null) {
                        for (scheme in webViewData.schemes) {
                            url?.let {
                                if (it.startsWith(scheme)) {
                                    Log.d(TAG, "callbackScheme is match")
                                    view?.stopLoading()
                                    completeHandler("200", it)
                                    return true
                                }
                            }
                        }

                        // The prefix "http" also covers https, so with openLinkOutBrowser set,
                        // every web link opens outside and none loads here.
                        if (webViewData.openLinkOutBrowser && url?.startsWith("http") == true) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            return true
                        }

                        // custom link
                        when {
                            // SENDTO opens a mail app, and DIAL fills in the dialer without
                            // placing a call.
                            url?.startsWith("mailto:") == true -> {
                                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                                return true
                            }
                            url?.startsWith("tel:") == true -> {
                                context.startActivity(Intent(Intent.ACTION_DIAL, request.url))
                                return true
                            }
                            url?.startsWith("intent:") == true -> {
                                // The category is set to BROWSABLE and component and selector are
                                // cleared, so the parsed intent can only reach browsable
                                // activities. The app is launched only if its package has a launch
                                // intent; otherwise its store page opens. An intent that names no
                                // package is started as it is.
                                val intent = toBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                                // The package comes from the parsed intent's own package field.
                                val packageName = intent.getPackage()
                                // launch the app if installed, otherwise open its store page
                                var launchIntent: Intent? = null
                                if (packageName != null) {
                                    launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                                }
                                if (launchIntent != null || packageName == null) {
                                    context.startActivity(intent)
                                } else {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                }
                                return true
                            }
                            // A market link is parsed as an intent URI and limited to browsable
                            // targets in the same way.
                            url?.startsWith("market:") == true -> {
                                context.startActivity(toBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME)))
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, such as a URI that won't parse or an activity that can't be
                    // found, also ends here, and the link is consumed.
                    Log.e(TAG, "shouldOverrideUrlLoading exception : ${e.message}")
                    // The link was for another app, which isn't there; the WebView doesn't load it
                    return true
                }
                // Any other URL goes to the default handling, so the WebView loads it.
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Load errors are only logged: no result is sent and the view stays open.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e(TAG, "onReceivedError url : ${request?.url} errorCode : ${error?.errorCode}")
            }
        })

        // Cookies and web storage are cleared through app-wide singletons, so other WebViews in
        // the process lose them as well.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        webView.clearSslPreferences()
    }

    /**
     * Children still get each event, but returning true keeps touches from reaching views beneath
     * this one.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean { return true }

    /**
     * The back key acts on ACTION_UP. ACTION_DOWN is consumed as well, so the host never sees half
     * of a back press.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        Log.d(TAG, "dispatchKeyEvent : ${event.action}")
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                completeHandler("999", "on back button down close")
            }
            return true
        } else if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "dispatchKeyEvent : back down")
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Changes the given intent in place and returns the same object.
     */
    private fun toBrowsableIntent(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    @Suppress("unused")
    private fun isValidHttpUrl(url: String): Boolean {
        return try {
            val newUrl = URL(url)
            newUrl.protocol == "http" || newUrl.protocol == "https"
        } catch (e: Exception) {
            false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "GppWebView attached — requesting focus")
        // Posted so that focus is requested after attachment finishes, which keeps back-key
        // delivery working.
        post {
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * The version is the first "Chrome/" token in the agent: "... Chrome/120.0.6099.43 Mobile ..."
     * gives "120.0.6099.43", and it is "unknown" when the token is missing. Because the listener
     * is cleared after it is called, a later call sends nothing but still repeats the removal and
     * destroy.
     */
    private fun completeHandler(completeCode: String, resultData: String) {
        try {
            // WebView 정보 가져오기
            val userAgent = webView.settings.userAgentString
            val version = Regex("""Chrome/([\d.]+)""").find(userAgent)?.groupValues?.get(1) ?: "unknown"
            val result = JSONObject().apply {
                put("data", resultData)
                put("browserPackageName", WebView.getCurrentWebViewPackage()?.packageName ?: "unknown")
                put("browserVersion", version)
            }
            GppWebViewHandler.webViewComplete?.webViewCompleteReceived(completeCode, result.toString())
            GppWebViewHandler.webViewComplete = null
            (parent as? ViewGroup)?.removeView(this)
            webView.destroy()
        } catch (e: Exception) {
            Log.d(TAG, "completeHandler failed : $e")
            // On any failure the code is "-1", the message is the data, and the same cleanup runs.
            GppWebViewHandler.webViewComplete?.webViewCompleteReceived("-1", "completeHandler failed : $e")
            GppWebViewHandler.webViewComplete = null
            (parent as? ViewGroup)?.removeView(this)
            webView.destroy()
        }
    }
}
