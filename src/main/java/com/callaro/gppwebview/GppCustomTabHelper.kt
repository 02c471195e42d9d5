/*
 * Finds a browser that can show web pages or Custom Tabs, and keeps one ready Custom Tabs session
 * for the next launch. When the Custom Tabs service connects, onCustomTabsServiceConnected warms
 * up the browser, stores the client in the companion and calls prepareSession. prepareSession
 * creates a session, and getPreparedSessionOnce hands it out once and then clears it. The client
 * and session live in the companion, so every instance shares them, and both session methods use
 * one lock. The other helpers are stateless PackageManager queries.
 */
package com.callaro.gppwebview

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import java.util.concurrent.locks.ReentrantLock

/*
 * Helper for Check Available CustomTabs
 */
class GppCustomTabHelper : CustomTabsServiceConnection() {
    companion object {
        /**
         * Set only when a service connects and never cleared, so it may refer to the last
         * connected browser.
         */
        private var client: CustomTabsClient? = null
        private var session: CustomTabsSession? = null
        private val lock = ReentrantLock()

        /**
         * Creates a session only when none is waiting and a client exists; otherwise it does
         * nothing, so calling it again never replaces an unused session.
         */
        private fun prepareSession() {
            lock.lock()
            if (session == null) {
                client?.let {
                    session = it.newSession(null)
                }
            }
            lock.unlock()
        }

        @JvmStatic
        fun getPreparedSessionOnce(): CustomTabsSession? {
            // Take and clear: after one caller gets the session, later calls return null until
            // another connection prepares a new one.
            lock.lock()
            val cached = session
            session = null  // 1회 사용 후 제거
            lock.unlock()
            return cached
        }

        // Package names of browsers that support Custom Tabs.
        @JvmStatic
        val supportBrowserList: List<String>
            get() = listOf(
                "com.android.chrome",
                "com.sec.android.app.sbrowser",
                "com.brave.browser",
                "com.vivaldi.browser",
                "org.mozilla.firefox",
                "com.chrome.beta",
                "com.chrome.dev"
            )

        /**
         * Returns the package of the first resolved activity that has activityInfo, in the order
         * PackageManager returns them, or null when nothing handles the fixed http address.
         */
        @JvmStatic
        fun canOpenWebPagePackage(context: Context): String? {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"))
            val resolveInfos = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (info in resolveInfos) {
                if (info.activityInfo != null) {
                    return info.activityInfo.packageName
                }
            }
            return null
        }

        /**
         * 웹 페이지를 열 수 있는 브라우저가 있는지 체크합니다
         *
         * @return true if can open web page
         */
        fun canOpenWebPage(context: Context): Boolean {
            // Runs the same query as canOpenWebPagePackage but only reports whether any match
            // exists.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"))
            val resolveInfos = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (info in resolveInfos) {
                if (info.activityInfo != null) {
                    return true
                }
            }
            return false
        }

        /**
         * Checks whether the specified package is installed and enabled.
         *
         * @param context Context
         * @param packageName Package name to check
         * @return true if installed and enabled
         */
        @JvmStatic
        fun isPackageInstalledAndEnabled(context: Context, packageName: String): Boolean {
            // A package counts only if it is both enabled and flagged FLAG_INSTALLED; an unknown
            // name raises NameNotFoundException and yields false.
            return try {
                val pm = context.packageManager
                val info = pm.getPackageInfo(packageName, 0)
                if (!info.applicationInfo!!.enabled) {
                    false
                } else info.applicationInfo!!.flags and ApplicationInfo.FLAG_INSTALLED != 0
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * 지원되는 브라우저 인지 체크 합니다
         *
         * @return package name of a supported browser, or null if none is found
         */
        @JvmStatic
        fun getSupportBrowserPackage(context: Context): String? {
            // The package reported by the Custom Tabs library is used only if supportBrowserList
            // names it; otherwise the list is walked in order.
            val browserPackage: String? = CustomTabsClient.getPackageName(context, null)
            if (browserPackage != null && supportBrowserList.contains(browserPackage)) {
                return browserPackage
            }
            // get support default browser
            for (item in supportBrowserList) {
                // List order sets the priority: if both Chrome and Samsung Internet are installed
                // and enabled, Chrome is returned.
                if (isPackageInstalledAndEnabled(context, item)) {
                    return item
                }
            }
            return null
        }

        /**
         * Returns null for a null name; for a package that isn't installed, getPackageInfo throws
         * NameNotFoundException to the caller.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getPackageVersion(context: Context, packageName: String?): String? {
            if (packageName != null) {
                val pm = context.packageManager
                // From API 33 the PackageInfoFlags overload is used, and the int overload only on
                // older releases.
                val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(packageName, 0)
                }
                return pi.versionName
            }
            return null
        }
    }

    /**
     * Disconnect leaves client and session as they are.
     */
    override fun onServiceDisconnected(componentName: ComponentName) {}
    /**
     * warmup asks the browser to start ahead of use; client must be stored before prepareSession,
     * which reads it.
     */
    override fun onCustomTabsServiceConnected(name: ComponentName, newClient: CustomTabsClient) {
        newClient.warmup(0L)
        // Initialize a session as soon as possible.
        client = newClient
        prepareSession()
    }
}
