/*
 * Opens a URL in a Custom Tab, passes the outcome to GppWebViewHandler.webViewComplete through
 * completeHandler, then finishes. onCreate reads the url, callbackScheme and useUnSupportBrowser
 * extras and chooses a browser. It takes the default browser if
 * GppCustomTabHelper.supportBrowserList holds it, then the first installed listed one, then, when
 * allowed, any browser able to open web pages. The result comes either through onNewIntent, where
 * parseUri checks the URI against callbackScheme, or through a second onResume after the user
 * closes the tab. The codes used are 200 match, 995 mismatch, 996 empty url, 997 exception, 998 no
 * browser and 999 user close.
 */
package com.callaro.gppwebview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import org.json.JSONObject

class GppCustomTabActivity : AppCompatActivity() {
  private var url: String? = null
  val TAG: String = "GPPWebViewCustomTab 2.0.0"
  /**
   * Stays false until the first onResume. onResume uses it to tell the launch pass apart from a
   * return after the tab is closed.
   */
  private var customTabsInit: Boolean = false
  private var useUnSupportBrowser: Boolean = false
  private var callbackScheme: String? = null
  /**
   * Set only once a browser is chosen and copied into every result payload. It stays null for
   * outcomes such as 996 or 998.
   */
  private var openBrowserPackageName: String? = null
  private var openBrowserVersion: String? = null

  /** 완료 처리 */
  val completeHandler = fun(resultCode: String, data: String) {
    // Wraps data with the chosen browser's package and version in a JSON string and delivers it on
    // the UI thread. It then clears the listener, so later calls reach no one and only finish. The
    // activity finishes even if delivery throws.
    runOnUiThread {
      try {
        GppWebViewHandler.webViewComplete?.let {
          it.webViewCompleteReceived(
            resultCode,
            JSONObject().run {
              put("data", data)
              put("browserPackageName", openBrowserPackageName)
              put("browserVersion", openBrowserVersion)
              toString()
            },
          )
          GppWebViewHandler.webViewComplete = null
        }
      } catch (e: Exception) {
        val errorMsg = "completeHandler failed : $e"
        Log.d(TAG, errorMsg)
      }
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d(TAG, "onCreate")

    // A recreated instance is not relaunched: it finishes without reporting a result.
    if (savedInstanceState == null) {
      Log.d(TAG, "first onCreate")
      setContentView(R.layout.activity_gpp_customtab)

      try {
        useUnSupportBrowser = intent.getBooleanExtra("useUnSupportBrowser", false)
        url = intent.getStringExtra("url")
        callbackScheme = intent.getStringExtra("callbackScheme")
        Log.d(TAG, "onCreate get url: $url")
        // An empty or missing url reports 996 and stops before any tab is opened.
        if (url.isNullOrEmpty()) {
          val errorMsg = "url is empty"
          completeHandler("996", errorMsg)
          finish()
          return
        }
        Log.d(TAG, "onCreate get callbackScheme: $callbackScheme")
      } catch (e: Exception) {
        Log.d(TAG, "getStringExtra error: ${e.message}")
        completeHandler("997", "getStringExtra error: ${e.message}")
        return
      }

      /** open customTabs */
      runOnUiThread {
        try {
          if (baseContext == null) {
            Log.d(TAG, "onCreate cannot found baseContext")
            finish()
          }
          val session: CustomTabsSession? = GppCustomTabHelper.getPreparedSessionOnce()
          val customTabsIntent: CustomTabsIntent = CustomTabsIntent.Builder(session).build()
          Log.d(TAG, "onCreate launchUrl : $url")

          val defaultBrowserPackage: String? = CustomTabsClient.getPackageName(baseContext, null)
          // First choice is the system default Custom Tabs browser, but only if supportBrowserList
          // holds it.
          if (defaultBrowserPackage != null && GppCustomTabHelper.supportBrowserList.contains(defaultBrowserPackage)) {
            openBrowserPackageName = defaultBrowserPackage
            openBrowserVersion = GppCustomTabHelper.getPackageVersion(baseContext, openBrowserPackageName)

            customTabsIntent.intent.setPackage(defaultBrowserPackage)
            customTabsIntent.launchUrl(this@GppCustomTabActivity, Uri.parse(url))
            return@runOnUiThread
          }

          // List order sets the priority, and the first installed and enabled entry wins.
          // setPackage runs before each check, so a loop that finds nothing leaves the intent
          // pinned to the last entry, and the fallback below clears it with setPackage(null).
          for (packageName in GppCustomTabHelper.supportBrowserList) {
            customTabsIntent.intent.setPackage(packageName)

            if (GppCustomTabHelper.isPackageInstalledAndEnabled(baseContext, packageName)) {
              openBrowserPackageName = packageName
              openBrowserVersion = GppCustomTabHelper.getPackageVersion(baseContext, openBrowserPackageName)

              customTabsIntent.launchUrl(this@GppCustomTabActivity, Uri.parse(url))
              return@runOnUiThread
            }
          }

          // Without the useUnSupportBrowser opt-in, finding no listed browser means 998. With it,
          // any browser that can open a web page is used.
          if (!useUnSupportBrowser) {
            Log.d(TAG, "onCreate launchUrl fail : none of the specified browsers are available")
            completeHandler("998", "none of the specified browsers are available")
            finish()
          } else {
            if (GppCustomTabHelper.canOpenWebPage(baseContext)) {
              openBrowserPackageName = GppCustomTabHelper.canOpenWebPagePackage(baseContext)
              openBrowserVersion = GppCustomTabHelper.getPackageVersion(baseContext, openBrowserPackageName)
              customTabsIntent.intent.setPackage(null)
              customTabsIntent.launchUrl(this@GppCustomTabActivity, Uri.parse(url))
            } else {
              Log.d(TAG, "onCreate launchUrl fail : none of the specified browsers are available")
              completeHandler("998", "none of the specified browsers are available")
              finish()
            }
          }
        } catch (e: Exception) {
          // Any launch failure reports 997, and completeHandler then finishes the activity.
          Log.d(TAG, "customTabIntent error: ${e.message}")
          completeHandler("997", "customTabIntent error: ${e.message}")
        }
      }
    } else {
      finish()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any activity result closes this screen without reporting a code.
    finish()
  }

  override fun onResume() {
    super.onResume()
    Log.d(TAG, "onResume")

    /** 브라우저가 닫힐 때 결과 처리
     * - 인증 및 로그인 전에 이용자가 브라우저를 닫았을 때 결과 처리
     *
     * 최초 실행 시에는 onResume -> 지나가고, 그 다음 부터는 브라우저 창이 닫혔을 때
     * onResume -> onPause 타이밍이기 때문에 해당 부분을 처리한다. */

    if (customTabsInit) {
      // The second onResume reports 999. If a redirect already delivered 200, the listener is null
      // by then and only finish takes effect.
      Log.d(TAG, "onResume : already customTabsInit -> activity close (user close customtabs)")

      runOnUiThread {
        completeHandler("999", "user close")
        finish()
      }
    }

    // Set after the check, so the first pass right after launch reports nothing.
    customTabsInit = true
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    Log.d(TAG, "onNewIntent")

    // Only an intent carrying a data URI is handled; one without data is ignored.
    intent?.data?.let {
      parseUri(it)
    }
  }

  private fun parseUri(uri: Uri) {
    Log.d(TAG, "parseUri : $uri")
    try {
      callbackScheme?.let {
        if (uri.toString().startsWith(it)) {
          Log.d(TAG, "parseUri callbackScheme is match")
          val sharedPreferences = getSharedPreferences("authData", MODE_PRIVATE)
          // The raw callback URI is also kept under "result" in the private "authData"
          // preferences, written asynchronously by apply().
          sharedPreferences.edit().putString("result", uri.toString()).apply()
          completeHandler("200", uri.toString())
          return
        }
      }
      Log.d(TAG, "parseUri callbackScheme is not correct")
      completeHandler("995", uri.toString())
    } catch (e: Exception) {
      val errorMsg = "parseUri failed : $e"
      Log.d(TAG, errorMsg)

      runOnUiThread {
        completeHandler("995", errorMsg)
        finish()
      }
    }
    // Reached after the mismatch branch or the catch. A match returns early and relies on
    // completeHandler's own finish.
    finish()
  }
}
