package com.callaro.gppfirebase

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts Firebase as the host app's process does: FirebaseInitProvider brings the default app up
 * from the host's settings (src/test/res). Then binds the in-app measurement service as the device
 * would, so that analytics records here.
 */
fun startFirebase() {
    FirebaseApp.clearInstancesForTest()
    FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.callaro.gppwebview.firebaseinitprovider")
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    val service = Robolectric.buildService(AppMeasurementService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMeasurementService::class.java),
        service.onBind(Intent("com.google.android.gms.measurement.START")))
    ShadowLog.setLoggable("FA", Log.VERBOSE)
}

/** Waits while Firebase's threads work, running what they post to the main thread. */
fun awaitTrue(what: () -> String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("waited in vain for ${what()}")
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun analyticsLog() = ShadowLog.getLogsForTag("FA").map { it.msg }

/** Waits for the FA log line that holds all of [parts]. */
fun awaitAnalytics(vararg parts: String) =
    awaitTrue({ "${parts.toList()} in ${analyticsLog()}" }) { analyticsLog().any { line -> parts.all { it in line } } }
