/*
 * The README's example: it plays the Unity game's part under Robolectric. It builds an Activity as
 * the game's main activity, loads the game's native stand-in, starts the framework, prints what the
 * game reads at start, opens the web view with the data file given, and lets the page navigate to
 * the URL given, as the WebView engine would. What the game receives, its native library prints.
 *
 * Arguments: <dataJson file> <url the page navigates to>
 */
package com.callaro.example

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.callaro.commonlibrary.GPPLocale
import com.callaro.commonlibrary.GppCommon
import com.callaro.commonlibrary.unityFramework
import com.callaro.gppwebview.GppWebViewCompleteImplementation
import com.callaro.gppwebview.GppWebViewHandler
import com.callaro.gppwebview.R
import com.callaro.gppwebview.navigate
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: GameHost <dataJson file> <url>")
        exitProcess(2)
    }
    // GameHost runs in Robolectric's own class loader, so the arguments travel as properties.
    System.setProperty("gamehost.data", args[0])
    System.setProperty("gamehost.url", args[1])
    val result = JUnitCore.runClasses(GameHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class GameHost {
    @Test
    fun play() {
        System.load(File("target/native/libgamenative.so").absolutePath)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        unityFramework.init(activity)
        println("language: ${GPPLocale.getLanguage()}")
        println("country: ${GPPLocale.getCountryCode()}")
        println("device: ${GppCommon.getDeviceHardwareInfo(activity)}")

        GppWebViewHandler.openWebView(activity, File(System.getProperty("gamehost.data")).readText(), GppWebViewCompleteImplementation())
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<WebView>(R.id.gppWebview) ?: return
        val url = System.getProperty("gamehost.url")
        if (!webView.navigate(url)) {
            webView.loadUrl(url)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("page: ${shadowOf(webView).lastLoadedUrl}")
    }
}
