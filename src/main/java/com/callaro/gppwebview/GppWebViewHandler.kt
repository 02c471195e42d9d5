/*
 * Static entry points open a web page either as a fragment laid over the activity's content view
 * or through a custom tab activity started for a result. They also report which browser packages
 * and URL schemes the device can handle, open URLs externally, and read or clear one stored auth
 * entry. Both open paths keep the caller's completion callback in the shared public field
 * webViewComplete, replacing any earlier one. No state ties these calls together except that field
 * and the "authData" preference file.
 */
package com.callaro.gppwebview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import java.net.URISyntaxException

class GppWebViewHandler {
    companion object {
        private var methodInvoker: MethodInvoker? = null

        /**
         * Shared by every open call: each openCustomTab call, and each openWebView call that is
         * not skipped as a duplicate, overwrites it.
         */
        var webViewComplete: GppWebViewComplete? = null

        @JvmStatic
        fun openWebView(
            activity: Activity,
            dataJson: String,
            webViewComplete: GppWebViewComplete?
        ) {
            val fragmentManager = activity.fragmentManager
            // The lookup uses the same tag the add below uses, so it finds a fragment attached by
            // an earlier call.
            val existingFragment = fragmentManager.findFragmentByTag("GPP_WEBVIEW")

            // A tagged fragment that is not currently added does not block a new one. A duplicate
            // reports "-1", the value of RESULT_UNKNOWN_ERROR, as a string.
            if (existingFragment != null && existingFragment.isAdded) {
                Log.d("GPP", "WebView fragment already added, skipping.")
                webViewComplete?.webViewCompleteReceived("-1", "WebView fragment already added, skipping.")
                return
            }
            // Stored after the duplicate check, so a skipped call leaves the open view's callback.
            Companion.webViewComplete = webViewComplete

            val fragment = GppWebViewFragment.newInstance(dataJson)
            // The back stack entry lets the back button pop this transaction, which removes the
            // fragment.
            fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "GPP_WEBVIEW")
                .addToBackStack(null)
                .commit()
        }

        @JvmStatic
        fun openCustomTab(
            activity: Activity,
            url: String,
            callbackScheme: String,
            useUnSupportBrowser: Boolean,
            webViewComplete: GppWebViewComplete?
        ) {
            // Set unconditionally, so a still-pending callback from an earlier open is dropped.
            Companion.webViewComplete = webViewComplete

            val intent = Intent(activity, GppCustomTabActivity::class.java).apply {
                putExtra("url", url)
                putExtra("callbackScheme", callbackScheme)
                putExtra("useUnSupportBrowser", useUnSupportBrowser)
            }
            // The result comes back to this activity's onActivityResult with request code 200.
            activity.startActivityForResult(intent, 200)
        }

        @JvmStatic
        fun supportKidBrowserPackageName(activity: Activity): String? {
            return GppCustomTabHelper.getSupportBrowserPackage(activity)
        }

        @JvmStatic
        fun canUseKidSupportBrowser(activity: Activity): Boolean {
            // A null package and an empty package both count as unsupported.
            return !GppCustomTabHelper.getSupportBrowserPackage(activity).isNullOrEmpty()
        }

        @JvmStatic
        fun defaultBrowserPackageName(activity: Activity): String? {
            return GppCustomTabHelper.canOpenWebPagePackage(activity)
        }

        @SuppressLint("QueryPermissionsNeeded")
        @JvmStatic
        @Throws(URISyntaxException::class)
        fun isIntentAvailable(activity: Activity, url: String): Boolean {
            var intent: Intent? = null
            val uri = Uri.parse(url)
            // Any scheme not listed leaves intent null and the method returns false. For example,
            // "tel:123" becomes ACTION_DIAL. A malformed "intent:" URL makes parseUri throw
            // URISyntaxException, declared for Java callers.
            when (uri.scheme) {
                "http", "https", "samsungapps", "onestore", "market" -> intent = Intent(Intent.ACTION_VIEW, uri)
                "intent" -> intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                "mailto" -> intent = Intent(Intent.ACTION_SENDTO, uri)
                "tel" -> intent = Intent(Intent.ACTION_DIAL, uri)
            }
            if (intent != null) {
                // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT,
                // which are the ones an implicit startActivity would reach.
                if (activity.applicationContext.packageManager.resolveActivity(
                        intent, PackageManager.MATCH_DEFAULT_ONLY
                    ) != null
                ) {
                    return true
                }
                Log.d("GPPWEBVIEW 2.0.0", "isIntentAvailable: cannot find correct package. url : $url")
            } else {
                Log.d("GPPWEBVIEW 2.0.0", "isIntentAvailable: intent unavailable. url : $url")
            }
            return false
        }

        @JvmStatic
        fun openExternalBrowser(activity: Activity, url: String) {
            Log.d("GPPWEBVIEW 2.0.0", "openExternalBrowser url : $url")
            // Any failure, such as no app handling the URL, is only logged, so the caller gets no
            // signal.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.e("GPPWebViewHandler 2.0.0", "openExternalBrowser exception: ${e.message}")
            }
        }

        @JvmStatic
        fun getStoredAuthData(activity: Activity): String? {
            // Reading and then removing makes the value one-shot: a second call returns null until
            // "result" is written again.
            val storedData = activity.getSharedPreferences("authData", Context.MODE_PRIVATE)
                .getString("result", null)
            activity.getSharedPreferences("authData", Context.MODE_PRIVATE).edit().remove("result").apply()
            return storedData
        }

        @JvmStatic
        fun clearStoredAuthData(activity: Activity) {
            // Uses the same file and key that getStoredAuthData reads.
            activity.getSharedPreferences("authData", Context.MODE_PRIVATE)
                .edit().remove("result").apply()
        }
    }
}
