/*
 * Checks the analytics events that the push code logs. A received message is logged as foreground
 * or background, depending on the process importance the ActivityManager shadow reports. An open
 * event is logged when an activity starts from an intent that carries a message id. Each test
 * first starts Firebase and replaces the push singleton, then waits on the FA log for the events.
 */
package com.callaro.gpppushservice

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.os.Process
import com.callaro.gppfirebase.analyticsLog
import com.callaro.gppfirebase.awaitAnalytics
import com.callaro.gppfirebase.startFirebase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GppFirebasePushEventsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        startFirebase()
        newPush()
    }

    private fun receive(importance: Int, reward: String, action: String = "com.google.android.c2dm.intent.RECEIVE") {
        // The process list holds only this app's process, and its importance decides between the
        // foreground and background event.
        val process = RunningAppProcessInfo(app.packageName, Process.myPid(), null).also { it.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        // handleIntent is called directly on a created service, and each call carries its own
        // message id built from the reward.
        Robolectric.buildService(GppFirebasePushService::class.java).create().get()
            .handleIntent(Intent(action).putExtra("google.message_id", "m-$reward").putExtra("reward", reward))
    }

    @Test
    fun receivedMessagesAreLoggedInForegroundAndBackground() {
        // An intent with another action is not a received message, so its reward must never reach
        // the log.
        receive(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "other", "com.example.OTHER")
        receive(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "gem")
        receive(RunningAppProcessInfo.IMPORTANCE_CACHED, "coin")
        awaitAnalytics("name=gpp_push_receive_fg,", "reward=gem")
        awaitAnalytics("name=gpp_push_receive_bg,", "reward=coin")
        assertEquals(listOf<String>(), analyticsLog().filter { "reward=other" in it })
    }

    @Test
    fun openedFromAPushIsLoggedOncePerIntent() {
        val opened = Intent(app, Activity::class.java).putExtra("google.message_id", "m1").putExtra("campaign_id", "c7")
        // Pausing and resuming the same activity must not log the open a second time, as the count
        // of 1 below checks.
        Robolectric.buildActivity(Activity::class.java, opened).setup().pause().resume()
        // An intent without google.message_id does not count as opened from a push, even with a
        // campaign id.
        Robolectric.buildActivity(Activity::class.java, Intent().putExtra("campaign_id", "c8")).setup()
        Robolectric.buildActivity(Activity::class.java, Intent(opened).putExtra("campaign_id", "c9")).setup()
        awaitAnalytics("name=gpp_push_open,", "campaign_id=c9")
        assertEquals(1, analyticsLog().count { "name=gpp_push_open," in it && "campaign_id=c7" in it })
        assertEquals(0, analyticsLog().count { "campaign_id=c8" in it })
    }
}
