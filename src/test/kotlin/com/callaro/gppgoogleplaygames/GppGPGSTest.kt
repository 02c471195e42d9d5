/*
 * Exercises the Play Games sign-in wrapper. It installs Play services and the Play Store as signed
 * packages, chooses the signed-in account through the playgames.account system property, and
 * records each listener answer with its responseCode. start must run before login, since it
 * prepares the packages and calls initGpgs and init with the listener. answers pumps the main
 * looper for about 1.5 seconds so that answers posted later still arrive, and the property is
 * cleared after each test.
 */
package com.callaro.gppgoogleplaygames

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.callaro.commonlibrary.login.AuthComplete
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GppGPGSTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val gpgs = GppGPGS.getInstance()
    /**
     * Answers are kept in arrival order; each message is parsed at once, so a callback text that
     * is not JSON fails the test.
     */
    private val received = mutableListOf<Pair<String, JSONObject>>()
    private val listener = object : AuthComplete {
        override fun OnInitCompleteReceived(message: String) { received += "init" to JSONObject(message) }
        override fun OnLoginCompleteReceived(message: String) { received += "login" to JSONObject(message) }
        override fun OnSilentLoginCompleteReceived(message: String) { received += "silent" to JSONObject(message) }
        override fun OnLogoutCompleteReceived(message: String) { received += "logout" to JSONObject(message) }
    }

    /** Play services and the Play Store, signed with a certificate that play-services-basement trusts. */
    private fun installPlayServices() {
        val trusted = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
        // Both packages reuse these same bytes as their only signature.
        val bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf").apply { isAccessible = true }.invoke(trusted[0]) as ByteArray
        for (name in listOf("com.google.android.gms", "com.android.vending")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                versionCode = 250000000
                signatures = arrayOf(Signature(bytes))
                applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
            })
        }
    }

    /** The answers that came while the main thread ran, until the timeout would have been reported. */
    private fun answers(): List<Pair<String, Int>> {
        // Thirty rounds of idling and 50 ms sleeps give about 1.5 seconds for work posted from
        // other threads; a last idle then runs whatever came in during the final sleep.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return received.map { it.first to it.second.getInt("responseCode") }
    }

    private fun start(account: String?, playServices: Boolean = true) {
        // Null clears the property, which these tests treat as having no account.
        if (account == null) System.clearProperty("playgames.account") else System.setProperty("playgames.account", account)
        if (playServices) installPlayServices()
        // initGpgs runs before init, and init registers the listener that receives all later
        // answers.
        gpgs.initGpgs(activity)
        gpgs.init(activity, "client-1.apps.example", listener)
    }

    @After
    fun noAccount() {
        System.clearProperty("playgames.account")
    }

    @Test
    fun initAnswersForASignedInAccountWithoutTimeout() {
        start("player-1")
        gpgs.login()
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing drops the answers of the first init and login, so only the answer of the second
        // init is checked.
        received.clear()
        gpgs.init(activity, "client-1.apps.example", listener)
        assertEquals(listOf("init" to 0), answers())
        val model = received[0].second.getJSONObject("responseObject")
        assertEquals("player-1", model.getString("playerId"))
        // Only that the token is non-empty is checked; its value is not fixed.
        assertTrue(model.getString("accessToken").isNotEmpty())
    }

    @Test
    fun initWithoutPlayServicesOrAccount() {
        start("player-1", playServices = false)
        // Two starts in one test: without Play services init answers -1, and with them but no
        // account it answers -901, in the order of the starts.
        start(null)
        assertEquals(listOf("init" to -1, "init" to -901), answers())
    }

    @Test
    fun loginSignsTheAccountInWithAFreshToken() {
        start("player-1")
        gpgs.login()
        gpgs.login()
        // Init answers -901 before any login, and each login then answers 0 on its own.
        assertEquals(listOf("init" to -901, "login" to 0, "login" to 0), answers())
        val (first, second) = received.drop(1).map { it.second.getJSONObject("responseObject") }
        assertEquals(listOf("player-1", "player-1"), listOf(first.getString("playerId"), second.getString("playerId")))
        // The two logins give different access tokens, so the token is fetched anew each time.
        assertNotEquals(first.getString("accessToken"), second.getString("accessToken"))
    }

    @Test
    fun loginGivesNoTimeOutWhileTheSignInScreenIsShown() {
        start("player-1")
        shadowOf(Looper.getMainLooper()).idle()
        received.clear()
        // Focus stays lost while 1300 ms pass after login, and afterwards only one login answer
        // with code 0 is expected, with no timeout answer.
        controller.windowFocusChanged(false)
        gpgs.login()
        Thread.sleep(1300)
        controller.windowFocusChanged(true)
        assertEquals(listOf("login" to 0), answers())
    }

    @Test
    fun loginWithoutAnAccount() {
        start(null)
        gpgs.login()
        // Without an account, login answers under the init name with -901 again, not with a login
        // answer.
        assertEquals(listOf("init" to -901, "init" to -901), answers())
    }

    @Test
    fun isPCFollowsThePlayGamesForPcFeature() {
        assertFalse(gpgs.isPC(activity))
        // In these checks isPC follows this system feature: false without it, true once the shadow
        // reports it.
        shadowOf(activity.packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true)
        assertTrue(gpgs.isPC(activity))
    }
}
