/*
 * Shows a web page inside a Fragment and reports one result back through
 * GppWebViewHandler.webViewComplete. The page settings arrive as a JSON string in the fragment
 * arguments. onViewCreated parses them into GPPWebViewData, checks them, and uses them to set the
 * margins, title, background, user agent and zoom before loading the URL with cookies, storage and
 * cache wiped. The WebViewClient filters navigation: a configured scheme ends the session, and
 * other special schemes are handed to other apps. Every exit path goes through completeHandler,
 * which sends a JSON result on the UI thread, clears the listener and removes the fragment.
 */
package com.callaro.gppwebview

import android.annotation.SuppressLint
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONObject
import java.net.URL

class GppWebViewFragment : Fragment() {
    private val TAG = "GppWebViewFragment 2.0.0-f"
    private lateinit var webView: WebView
    private lateinit var webViewData: GPPWebViewData
    private lateinit var viewGroup: ConstraintLayout
    private lateinit var textView: TextView
    private lateinit var closeButton: ImageButton

    companion object {
        /**
         * Puts the raw JSON into the arguments Bundle rather than a field, so it is still there
         * when the system recreates the fragment. onViewCreated reads it back under the same
         * "dataJson" key.
         */
        fun newInstance(dataJson: String): GppWebViewFragment {
            return GppWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("dataJson", dataJson)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gpp_web_view, container, false)
    }

    /**
     * The back-key listener set in onViewCreated only fires while the root view holds focus, so
     * focus is taken again every time the fragment returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Fragment resumed — re-requesting focus")
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.gppWebview)
        val dataJson = arguments?.getString("dataJson")
        try {
            webViewData = GPPWebViewData.deserializeJson(dataJson)
            Log.d(TAG, "Parsed dataJson: $dataJson")
        } catch (ex: Exception) {
            val str = "parse dataJson fail : ${ex.message}"
            Log.e(TAG, str)
            completeHandler("999", str)
            return
        }

        val isUrlValid = try {
            val url = URL(webViewData.url)
            url.protocol == "http" || url.protocol == "https"
        } catch (_: Exception) {
            false
        }

        if(isUrlValid == false){
            val msg = "url is not valid"
            Log.d(TAG, msg)
            completeHandler("999", msg)
            return
        }

        viewGroup = view.findViewById(R.id.root_container)
        textView = view.findViewById(R.id.webview_header_text)
        closeButton = view.findViewById(R.id.webview_close_button)
        closeButton.setOnClickListener { onCloseButtonClick() }

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Margins are applied as given, with no unit conversion, and the header and page fill the
        // rest of the parent.
        params.setMargins(webViewData.marginLeft, webViewData.marginTop, webViewData.marginRight, webViewData.marginBottom)
        viewGroup.layoutParams = params
        textView.text = webViewData.title


        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            builtInZoomControls = webViewData.zoom
            domStorageEnabled = true
            // The suffix is appended with no separator. For example, "...Mobile Safari/537.36"
            // plus "App/1" becomes "...Safari/537.36App/1", so any space must be part of the
            // configured value.
            userAgentString = userAgentString + webViewData.userAgent
        }

        webView.webViewClient = getWebViewClient()
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // CookieManager and WebStorage are process-wide, so this wipes cookies and web storage for
        // every WebView in the app, not just this one. Each opening then starts with no session
        // left from an earlier page.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        webView.run {
            clearCache(true)
            clearFormData()
            clearHistory()
            clearSslPreferences()
        }
        // background color
        if(webViewData.backgroundColor == GppWebViewBackgroundColor.WHITE.ordinal){
            webView.setBackgroundColor(Color.WHITE)
        }else if(webViewData.backgroundColor == GppWebViewBackgroundColor.BLACK.ordinal){
            webView.setBackgroundColor(Color.BLACK)
        }


        // 🔸 WebView가 포커스 잃지 않도록 설정
        view.setOnFocusChangeListener { v, hasFocus ->
            Log.d(TAG, "View focus = $hasFocus")
        }

        view.isFocusableInTouchMode = true
        view.requestFocus()

        // BACK is consumed on both down and up so the activity never sees it, but the action only
        // runs on up, so one press acts once. With page history it steps back one page; otherwise
        // it ends the session.
        view.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                Log.d("GPP", "Back key pressed in Fragment")
                // WebView에서 처리 또는 종료
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    val msg = "back key pressed"
                    completeHandler("999", msg)
                }
                true
            } else if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // KeyDown 이벤트도 소비
                true
            } else {
                false
            }
        }

        // 🔸 WebView clicked → focus 회복
        webView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
                Log.d(TAG, "WebView touched — requesting focus")
                view.requestFocus()
            }
            false
        }
        Log.d(TAG, "Loading URL: ${webViewData.url}")
        webView.loadUrl(webViewData.url)
    }

    /**
     * Sets sticky immersive flags, so the status and navigation bars stay hidden and the layout
     * extends under them.
     */
    fun View.applyImmersiveMode() {
        systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()
                Log.d(TAG, "URL: $url")

                if(request?.url != null){
                    val schemes = webViewData.schemes
                    for(scheme in schemes){
                        if(url.startsWith(scheme)){
                            view?.stopLoading()
                            view?.clearCache(true)
                            completeHandler("200", url)
                            return true
                        }
                    }
                    val context = view?.context ?: return false

                    // 외부 브라우저로 열지 여부
                    if (webViewData.openLinkOutBrowser) {
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            return true
                        }
                    }

                    // 이메일
                    if (url.startsWith("mailto:")) {
                        try {
                            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "No app for $url")
                        }
                        return true
                    }

                    // 전화
                    if (url.startsWith("tel:")) {
                        try {
                            context.startActivity(Intent(Intent.ACTION_DIAL, request.url))
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "No app for $url")
                        }
                        return true
                    }

                    // Intent URL (예: intent://...)
                    if (url.startsWith("intent:")) {
                        // The intent: URL is parsed into an Intent. Its explicit component and
                        // selector are cleared and the browsable category is added, so only the
                        // action, data and package choose the target. Whether a launch intent
                        // exists for the package is the test for an installed app; an intent that
                        // names no package is started as it is. Parse or launch
                        // errors are only logged, and true is still returned so the WebView never
                        // tries to load an intent: URL.
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            val packageName = intent.`package`
                            val launchIntent = if (packageName != null) {
                                context.packageManager.getLaunchIntentForPackage(packageName)
                            } else {
                                null
                            }

                            if (launchIntent == null && packageName != null) {
                                // 앱이 설치되어 있지 않으면 Play 스토어로
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$packageName")
                                    )
                                )
                            } else {
                                startActivity(intent)
                            }
                            return true
                        } catch (e: Exception) {
                            Log.e(TAG, "Intent parse error: ${e.message}")
                            return true
                        }
                    }

                    // market 스킴
                    if (url.startsWith("market:")) {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "No app for $url")
                        }
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            /**
             * Load errors are only logged. The page stays open and no result is reported.
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.e(TAG, "WebView error: ${error?.description}")
            }
        }
    }

    /**
     * Closing reports "999" with the text "onCloseButton" through the common completion path.
     */
    private fun onCloseButtonClick() {
        Log.d(TAG, "onCloseButtonClick")
        val msg = "onCloseButton"
        completeHandler("999", msg)
    }

    /**
     * Every way out of the page ends here. The result is sent on the UI thread as JSON holding
     * data, the WebView's package and the version token after "Chrome/" in its user agent, each
     * "unknown" if absent. Because webViewComplete is set to null after the first call, only the first
     * completion reaches the listener, and later calls just remove the fragment again. If anything
     * in the try block throws, the listener instead gets "-1" and the exception text.
     */
    private val completeHandler: (String, String) -> Unit = complete@{ resultCode: String, data: String ->
        activity?.runOnUiThread {
            try {
                val userAgentWebView = webView.settings.userAgentString
                // 정규식으로 Chrome 버전만 추출
                val regex = Regex("Chrome/([\\d.]+)")
                val match = regex.find(userAgentWebView)
                val chromeVersion = match?.groupValues?.get(1) ?: "unknown"

                val mergeJson = JSONObject().apply {
                    put("data", data)
                    put("browserPackageName", WebView.getCurrentWebViewPackage()?.packageName ?: "unknown")
                    put("browserVersion", chromeVersion)
                }

                GppWebViewHandler.webViewComplete?.apply {
                    webViewCompleteReceived(resultCode, mergeJson.toString())
                }
                GppWebViewHandler.webViewComplete = null

                // commitAllowingStateLoss lets removal go ahead even after the activity has saved
                // its state, as can happen when a result arrives during teardown.
                fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            }catch (ex : Exception){
                val message = "completeHandler failed : ${ex}"
                Log.d(TAG, message)
                GppWebViewHandler.webViewComplete?.apply {
                    webViewCompleteReceived("-1", message)
                }
                GppWebViewHandler.webViewComplete = null

                fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Lets the host activity forward its back press here. It returns true when the WebView stepped
     * back a page. Otherwise it reports "999" and returns false.
     */
    fun onBackPressed(): Boolean {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            val msg = "on back button"
            completeHandler("999", msg)
            return false
        }
    }

    /**
     * Needs onViewCreated to have bound the views first; otherwise the lateinit fields throw. The
     * value is passed straight to the three views, so it takes the standard View visibility
     * constants.
     */
    fun setWebViewVisibility(visibility: Int) {
        webView.visibility = visibility
        closeButton.visibility = visibility
        textView.visibility = visibility
    }
}
