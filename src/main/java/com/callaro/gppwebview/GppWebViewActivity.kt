/*
 * Shows a web page described by a JSON string from the intent extra "dataJson", then reports one
 * result code and message to GppWebViewHandler.webViewComplete and finishes. onCreate parses the
 * data, rejects URLs that are not http or https, and applies orientation, margins, title and
 * WebView settings. It then wipes stored web data and loads the page. The WebViewClient intercepts
 * navigations: a URL starting with a configured scheme ends the activity with "200" and that URL,
 * while mail, phone, intent and market links, and optionally web links, go to other apps. The
 * close button, and the back key when there is no history, report "999".
 */
package com.callaro.gppwebview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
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

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.net.URL

class GppWebViewActivity : AppCompatActivity()
{

    private val TAG = "GPPWebViewActivity 2.0.0"
    private lateinit var webView: WebView
    private lateinit var viewGroup: ConstraintLayout
    private lateinit var closeButton: ImageButton
    private lateinit var textView: TextView


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        setContentView(R.layout.gpp_web_view)


        // A missing extra gives null to deserializeJson, and any exception reports "999" before
        // any view is set up.
        try
        {
            val dataJson : String? = this.intent.getStringExtra("dataJson")
            webViewData = GPPWebViewData.deserializeJson(dataJson)


            Log.d(TAG, "onCreate dataJson : $dataJson")
        }
        catch (e: Exception)
        {
            Log.e(TAG, "onCreate parse dataJson fail : ${e.message}")
            completeHandler("999", "onCreate parse dataJson fail : ${e.message}")
            // This return is needed because finish() does not stop onCreate, and reading the
            // unassigned lateinit webViewData below would throw.
            return
        }

        run url@{
            try
            {
                val url = URL(webViewData.url)
                if (url.protocol == "http") return@url
                if (url.protocol == "https") return@url
            }
            catch (e : Exception)
            {

            }

            Log.d(TAG, "onCreate : url is not valid")
            completeHandler("999", "url is not valid")
            return
        }

        // 화면 회전 설정
        when (webViewData.rotation)
        {
            // rotation is matched against enum ordinals, so an integer matching none of the four
            // leaves the orientation unchanged.
            GppWebViewRotation.GPP_ROTATION_BEHIND.ordinal ->
            {
                // 방향 설정 변경 없음
            }
            GppWebViewRotation.GPP_ROTATION_LANDSCAPE.ordinal ->
            {
                // 가로 모드 고정
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
            GppWebViewRotation.GPP_ROTATION_PORTRAIT.ordinal ->
            {
                // 세로 모드 고정
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
            }
            GppWebViewRotation.GPP_ROTATION_ALL.ordinal ->
            {
                // 가로/세로 모두 허용
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            }
        }

        // 화면 가로, 세로 크기 설정
        viewGroup = this.findViewById(R.id.root_container)
        textView = this.findViewById(R.id.webview_header_text)
        closeButton = this.findViewById(R.id.webview_close_button)

        // The margins from the data inset the root container on each side.
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        ).apply{
            setMargins(webViewData.marginLeft, webViewData.marginTop, webViewData.marginRight, webViewData.marginBottom)
        }

        viewGroup.layoutParams = lp

        // set text
        textView.text = webViewData.title

        Log.d(TAG, "onCreate title = ${webViewData.title}")


        // 웹뷰 데이터 설정
        webView = this.findViewById<WebView>(R.id.gppWebview).apply{
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
        }

        // Together with the cache clearing below, every page load is fetched from the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.settings.builtInZoomControls = webViewData.zoom
        // Checks run in a fixed order: configured schemes, then web links sent outside when
        // openLinkOutBrowser is set, then mailto, tel, intent and market; anything else is loaded
        // by the WebView.
        webView.webViewClient =  object : WebViewClient()
        {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
            {
                // 웹서버에서 받은 스킴 처리 부분

                try
                {
                    // With a null URL this yields the string "null", which the check below keeps
                    // from matching anything.
                    val strUrl = request?.url.toString()
                    Log.d("TAG", "shouldOverrideUrlLoading url string : $strUrl")
                    view!!.clearCache(true)

                    if (request?.url != null)
                    {
                        for (scheme in webViewData.schemes)
                        {
                            if (strUrl.startsWith(scheme))
                            {
                                Log.d("TAG", "shouldOverrideUrlLoading callbackScheme is match")
                                completeHandler("200", strUrl)
                                return true
                            }
                        }

                        // loadUrl does not pass through shouldOverrideUrlLoading, so the initial
                        // page still loads inside the WebView.
                        if (webViewData.openLinkOutBrowser)
                        {
                            if (strUrl.startsWith("http://") || strUrl.startsWith("https://"))
                            {
                                val intent = Intent(Intent.ACTION_VIEW, request?.url)
                                startActivity(intent)

                                return true
                            }
                        }


                        if (strUrl.startsWith("mailto:"))
                        {
                            val mailtoIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(strUrl))
                            view.context.startActivity(mailtoIntent)
                            return true
                        }
                        else if (strUrl.startsWith("tel:"))
                        {
                            val intent = Intent(Intent.ACTION_DIAL, request?.url)
                            view.context.startActivity(intent)
                            return true
                        }
                        else if (strUrl.startsWith("intent:"))
                        {
                            // Clearing component and selector leaves the intent to be resolved by
                            // its action and data among browsable activities.
                            val intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            // An intent that names no package is started as it is. A package with
                            // no launch intent gets its store page instead.
                            if (intent.`package` == null || packageManager.getLaunchIntentForPackage(intent.`package`!!) != null)
                            {
                                startActivity(intent)
                            }
                            else
                            {
                                val marketIntent = Intent(Intent.ACTION_VIEW)
                                marketIntent.data = Uri.parse("market://details?id=" + intent.`package`!!)
                                startActivity(marketIntent)
                            }
                            return true
                        }
                        else if (strUrl.startsWith("market:"))
                        {
                            val urlIntent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME)
                            if (urlIntent != null)
                            {
                                urlIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                                urlIntent.component = null
                                urlIntent.selector = null
                                startActivity(urlIntent)
                            }

                            return true
                        }
                    }
                }
                catch (e: Exception)
                {
                    Log.e("TAG", "shouldOverrideUrlLoading exception : ${e.message}")
                    // The link was for another app, which isn't there; the WebView doesn't load it
                    return true
                }

                // Returning the default lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?)
            {
                super.onReceivedError(view, request, error)
                Log.e("TAG", "onReceivedError url : ${request?.url} errorCode : ${error?.errorCode}")
            }
        }

        // CookieManager and WebStorage are process-wide, so this clears data for every WebView in
        // the process, giving each launch no cookies or stored data.
        CookieManager.getInstance().removeAllCookies {  }
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        webView.clearSslPreferences()

        //UserAgent 셋팅
        webView.settings.userAgentString = webView.settings.userAgentString + webViewData.userAgent

        webView.settings.javaScriptEnabled = true;
        webView.settings.domStorageEnabled = true;

        when (webViewData.backgroundColor)
        {
            // Values other than WHITE and BLACK keep the WebView's default background.
            GppWebViewBackgroundColor.WHITE.ordinal ->
            {
                webView.setBackgroundColor(android.graphics.Color.WHITE)
            }

            GppWebViewBackgroundColor.BLACK.ordinal ->
            {
                webView.setBackgroundColor(android.graphics.Color.BLACK)
            }
        }

        Log.d(TAG, "loadUrl = ${webViewData.url}")
        webView.loadUrl(webViewData.url)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d(TAG, "onKeyDown KEYCODE_BACK")

            // Back first walks the WebView history and only reports "999" once nothing is left.
            if (webView.canGoBack())
            {
                Log.d(TAG, "onKeyDown go back")
                webView.goBack()
                return true
            }
            else
            {
                Log.d(TAG, "onKeyDown close")
                // After reporting, the key still goes to super.onKeyDown.
                completeHandler("999", "on back button down close")
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun onCloseButtonClick(view: View)
    {
        Log.d(TAG, "onCloseButtonClick")
        completeHandler("999", "onCloseButton")
    }

    fun onBackButtonClick(view: View)
    {
        // Unlike the back key, this button does nothing when there is no history.
        Log.d(TAG, "onBackButtonClick")
        if (webView.canGoBack())
        {
            Log.d(TAG, "onKeyDown go back")
            webView.goBack()
        }
    }

    /**
     * Running on the UI thread, the listener is notified if one is set and the activity then
     * finishes; if no listener is registered, it only finishes.
     */
    val completeHandler = { resultCode: String, message: String -> runOnUiThread {

        // 웹뷰 결과를 받는 핸들러
        // thread safety

        GppWebViewHandler.webViewComplete?.webViewCompleteReceived(resultCode, message)
        finish()
    }}

    /**
     * Assigned only in onCreate from the intent extra; reading it before then throws.
     */
    lateinit var webViewData: GPPWebViewData

    /**
     * Shows or hides the page, close button and header text together; it needs onCreate to have
     * assigned these views.
     */
    fun setWebviewVisibility(visibility: Int)
    {
        webView.visibility = visibility
        closeButton.visibility = visibility
        textView.visibility = visibility
    }

    private fun updateWebViewLayout()
    {
        webView.requestLayout()
    }
}
