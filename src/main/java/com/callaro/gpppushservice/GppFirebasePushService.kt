/*
 * Intercepts incoming FCM intents, converts the message's data payload to JSON and reports it as
 * an analytics event whose name depends on whether the app process is currently in the foreground
 * or visible.
 */
package com.callaro.gpppushservice

import android.app.ActivityManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.callaro.commonlibrary.Debug
import org.json.JSONObject

class GppFirebasePushService : FirebaseMessagingService() {
    val ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE"
    val ACTION_DIRECT_BOOT_REMOTE_INTENT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT"

    override fun handleIntent(intent: Intent?) {
        // The base handling runs first, so normal message delivery goes ahead before the reporting
        // below.
        super.handleIntent(intent)

        if (intent?.action == ACTION_REMOTE_INTENT || intent?.action == ACTION_DIRECT_BOOT_REMOTE_INTENT) {
            val bundle = intent.extras

            // The data map becomes a JSON object, e.g. {score=5} turns into {"score":"5"}.
            val data = RemoteMessage(bundle).data
            val objectData = JSONObject(data)

            // Only the foreground send is wrapped, so a failure there is just logged.
            if (isForegrounded()) {
                try {
                    GppFirebasePush.getInstance().sendEvent("gpp_push_receive_fg", objectData.toString())
                } catch (exception: Exception) {
                    Debug.Log("Cannot send FA")
                }
            } else {
                GppFirebasePush.getInstance().sendEvent("gpp_push_receive_bg", objectData.toString())
            }
        }
    }

    private fun isForegrounded(): Boolean {
        // getMyMemoryState fills this object with the state of the app's own process, so no list
        // of running processes has to be searched.
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)

        // IMPORTANCE_FOREGROUND : 포그라운드에서 실행 중인 상태
        // IMPORTANCE_VISIBLE : 화면에 보이는 상태
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
    }
}
