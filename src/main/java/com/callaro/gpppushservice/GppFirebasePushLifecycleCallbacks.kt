/*
 * Reports a push-open analytics event when an activity is created or resumed with an intent
 * carrying an FCM message id and a campaign id. Both callbacks share the seenIntents map, so
 * whichever sees an intent first reports it and the other skips it. The payload is a JSON string
 * holding only the campaign id, sent through GppFirebasePush's sendEvent as gpp_push_open.
 */
package com.callaro.gpppushservice

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.callaro.commonlibrary.Debug
import org.json.JSONObject
import java.util.WeakHashMap

class GppFirebasePushLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys let entries vanish once an intent is no longer referenced elsewhere; the Boolean
     * value is never read, only key presence matters.
     */
    private val seenIntents = WeakHashMap<Intent, Boolean>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("FA", "onActivityCreated called")
        try {
            activity.intent?.let { intent ->
                // each intent is only reported once
                if (seenIntents.containsKey(intent)) return

                // The intent is marked before its extras are checked, so intents without push data
                // are also recorded and skipped later; each return inside let exits the whole
                // callback.
                seenIntents[intent] = true

                val bundle = intent.extras ?: return

                // The google.message_id extra marks the intent as coming from an FCM message; any
                // other intent is ignored.
                if (!bundle.containsKey("google.message_id")) return

                // A push without campaign_id sends nothing, e.g. extras {google.message_id=m1}
                // alone produce no event.
                bundle.getString("campaign_id")?.let { campaignId ->
                    val params = JSONObject().put("campaign_id", campaignId).toString()
                    GppFirebasePush.getInstance().sendEvent("gpp_push_open", params)
                }
            }
        } catch (exception:RuntimeException) {
            Debug.Log("onActivityCreated got error ${exception.message}")
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("FA", "onActivityResumed called")
        // Same checks as onActivityCreated; this catches an intent first seen at resume, such as
        // one on an activity created before these callbacks were registered.
        activity.intent?.let { intent ->
            if (seenIntents.containsKey(intent)) return

            seenIntents[intent] = true

            val bundle = intent.extras ?: return
            if (!bundle.containsKey("google.message_id")) return

            bundle.getString("campaign_id")?.let { campaignId ->
                val params = JSONObject().put("campaign_id", campaignId).toString()
                GppFirebasePush.getInstance().sendEvent("gpp_push_open", params)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
