/*
 * Checks the common library under Robolectric: how the framework start picks the main activity,
 * and the device and install facts read from Build, Settings, ActivityManager, TelephonyManager
 * and PackageManager shadows. It also covers the notification permission lookup and the language
 * and country codes built from the default Locale. Each test gets a fresh activity from the field
 * initializer, and shadow state set in a test is read back through that same activity. The locale
 * test puts the process-wide Locale default back itself, and mainFramework's flag is reset in the
 * test that depends on it.
 */
package com.callaro.commonlibrary

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GppCommonTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun startKeepsTheGameActivityAndMainFrameworkFallsBackToIt() {
        // Reset before init, so the assertions see the state left by this test's start rather than
        // by an earlier one.
        mainFramework.isInitialized = false
        unityFramework.init(activity)
        // unityFramework.init stores the game activity, and mainFramework returns it until its own
        // init is called with another activity, as the next lines check.
        assertSame(activity, mainFramework.getMainActivity())
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        mainFramework.init(other)
        assertSame(other, mainFramework.getMainActivity())
        // The start logs under the tag GPP; any one matching line passes, so repeated starts do
        // not fail the check.
        assertTrue(ShadowLog.getLogsForTag("GPP").any { it.msg == "Init CALLARO GPP Framework" })
    }

    @Test
    fun deviceIdentity() {
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", GppCommon.getDeviceName())
        // With no ANDROID_ID written to Settings.Secure, both ids come back as empty strings, not
        // null.
        assertEquals("", GppCommon.getAndroidID(activity))
        assertEquals("", GppCommon.getGuestID(activity))

        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "ab-cd-12")
        // The no-argument overloads read the activity kept by the framework start, so init has to
        // run before them.
        unityFramework.init(activity)
        assertEquals("ab-cd-12", GppCommon.getAndroidID())
        val before = System.currentTimeMillis()
        // The guest id is the Android id with its dashes removed, then '#', then a millisecond
        // time: "ab-cd-12" gives "abcd12#<now>", and the time must fall between the clock readings
        // taken around the call.
        val (id, time) = GppCommon.getGuestID().split('#')
        assertEquals("abcd12", id)
        assertTrue(time.toLong() in before..System.currentTimeMillis())
    }

    @Test
    fun deviceAndSystemInfo() {
        val keys = listOf("Model", "Manufacture", "Brand", "Board", "Hardware", "AvailMem", "TotalMem")
        // Without an activity the JSON still has all seven keys, but TotalMem stays 0 because
        // there is no ActivityManager to ask.
        val withoutActivity = JSONObject(GppCommon.getDeviceHardwareInfo())
        assertEquals(keys.toSet(), withoutActivity.keys().asSequence().toSet())
        assertEquals(Build.MODEL, withoutActivity.getString("Model"))
        assertEquals(0L, withoutActivity.getLong("TotalMem"))

        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Once an activity is passed, the shadow's memory info feeds AvailMem and TotalMem.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1000; totalMem = 4000 })
        val withActivity = JSONObject(GppCommon.getDeviceHardwareInfo(activity))
        assertEquals(1000L, withActivity.getLong("AvailMem"))
        assertEquals(4000L, withActivity.getLong("TotalMem"))

        // The literal 35 ties this check to the SDK level Robolectric runs the test with.
        assertEquals("Android ${Build.VERSION.RELEASE} api 35", GppCommon.getAndroidOSInfo())

        // With no carrier name set the result is empty; afterwards it is exactly the shadow's
        // carrier id name.
        assertEquals("", GppCommon.getCarrierInfo(activity))
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimCarrierIdName("Carrier One")
        assertEquals("Carrier One", GppCommon.getCarrierInfo(activity))

        // A null installer gives an empty string, and the installing package name is returned
        // otherwise.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, null)
        assertEquals("", GppCommon.getInstallSource(activity))
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", GppCommon.getInstallSource(activity))
    }

    @Test
    fun permissionCheck() {
        // Code 1 follows POST_NOTIFICATIONS: only granting that permission turns it true, while
        // code 2 stays false even with it granted.
        assertFalse(GppCommon.hasPermission(activity, 1))
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(GppCommon.hasPermission(activity, 1))
        assertFalse(GppCommon.hasPermission(activity, 2))
    }

    @Test
    fun locale() {
        val original = Locale.getDefault()
        try {
            // SIMPLIFIED_CHINESE, a zh-Hans-CN tag and zh-SG all give zh-hans, while TAIWAN gives
            // zh-hant, so script or region decides the suffix.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            assertEquals("zh-hans", GPPLocale.getLanguage())
            for (simplified in listOf(Locale.forLanguageTag("zh-Hans-CN"), Locale("zh", "SG"))) {
                Locale.setDefault(simplified)
                assertEquals("zh-hans", GPPLocale.getLanguage())
            }
            Locale.setDefault(Locale.TAIWAN)
            assertEquals("zh-hant", GPPLocale.getLanguage())
            assertEquals("TW", GPPLocale.getCountryCode())
            Locale.setDefault(Locale.KOREA)
            assertEquals("ko", GPPLocale.getLanguage())
            // A locale with no region gives an empty country code.
            Locale.setDefault(Locale("ko"))
            assertEquals("", GPPLocale.getCountryCode())
        } finally {
            // Restoring the default keeps the Locale change from reaching later tests in the same
            // JVM.
            Locale.setDefault(original)
        }
    }
}
