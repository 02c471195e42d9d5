/*
 * Tests GppFirebasePush: one-time init with its listener, the notification permission flow through
 * GppPermissionActivity, opening the app's notification settings, and token delivery with its
 * notification channel. Each test gets a fresh Firebase start, a fresh push instance and its own
 * PushEvents, so it reads only its own answers. The permission and token calls shown before init
 * have no visible effect. Token answers come from another thread, so the tests wait for them.
 */
package com.callaro.gpppushservice

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import com.callaro.gppfirebase.awaitTrue
import com.callaro.gppfirebase.startFirebase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GppFirebasePushTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = PushEvents()
    private lateinit var push: GppFirebasePush

    @Before
    fun start() {
        startFirebase()
        push = newPush()
    }

    /**
     * Every test initializes with the same project values; only the listener can differ.
     */
    private fun init(listener: IGppPushEventComplete = events) =
        push.init(activity, "gamehost-test", "AIzaSyA-gamehost-test-key-000000000000", "1035469437089", "1:1035469437089:android:73a4fb8297b2cd4f", listener)

    @Test
    fun initOnceKeepsTheFirstListener() {
        assertTrue(init())
        // A second init returns false, and the first listener keeps receiving answers, as the
        // permission answer landing in events shows.
        assertFalse(init(PushEvents()))
        push.isPushPermissionGranted()
        // Without the permission granted, the state reported is Denied.
        assertEquals(listOf("Denied"), events.permissions)
    }

    @Test
    fun permissionIsAskedAndAnswered() {
        push.requestPushPermission()
        push.setPermissionIsGranted(true)
        // Before init, neither call starts an activity or reports to the listener.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(events.permissions.isEmpty())

        init()
        push.requestPushPermission()
        // The request runs in GppPermissionActivity, started from the host activity; it asks only
        // for POST_NOTIFICATIONS and finishes after the result.
        val asked = Robolectric.buildActivity(GppPermissionActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(asked).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // A denial with no rationale is reported as PermanentDenied, the first entry of the list
        // checked below.
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(asked.isFinishing)

        // With the rationale flag on, the grant flag cleared and then the permission granted, the
        // next three answers are RationalDenided, Granted from the check and Granted from the new
        // request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        push.setPermissionIsGranted(false)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push.isPushPermissionGranted()
        push.requestPushPermission()
        assertEquals(listOf("PermanentDenied", "RationalDenided", "Granted", "Granted"), events.permissions)
    }

    @Test
    fun notificationSettingsOpenForThisApp() {
        init()
        push.openNotificationSetting()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.packageName),
            listOf(started.action, started.getStringExtra(Settings.EXTRA_APP_PACKAGE)))
    }

    @Test
    fun tokenComesWithItsChannel() {
        // Before init no token is requested, and the call returns false.
        assertFalse(push.getPushToken())
        // the token that Firebase keeps from its last registration
        File(activity.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // The versionCode comes from the installed package, so the stored entry matches this app's
        // version.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        activity.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1035469437089|*",
            JSONObject().put("token", "fcm-token-1").put("appVersion", "$version").put("timestamp", System.currentTimeMillis()).toString()).commit()
        init()
        assertTrue(push.getPushToken())
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("gpppushservice")
        // init has already created the gpppushservice channel at high importance, before any token
        // arrives.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        awaitTrue({ "a token" }) { events.tokens.isNotEmpty() }
        // The token answer wraps the stored token in responseObject.pushToken.
        assertEquals("fcm-token-1", JSONObject(events.tokens.single()).getJSONObject("responseObject").getString("pushToken"))
    }

    @Test
    fun tokenFailureGivesMinus999() {
        // With no stored registration the token request fails, and the answer carries -999, a
        // non-empty message and no responseObject.
        init()
        push.getPushToken()
        awaitTrue({ "a token answer" }) { events.tokens.isNotEmpty() }
        val answer = JSONObject(events.tokens.single())
        assertEquals(-999, answer.getInt("responseCode"))
        assertTrue(answer.getString("responseMessage"), answer.getString("responseMessage").isNotEmpty())
        assertFalse(answer.has("responseObject"))
    }
}
