/*
 * Wraps Firebase setup, the notification permission flow, push-token retrieval and analytics
 * events behind one shared instance, and reports results to a listener as JSON strings. init must
 * run first: it stores the activity and listener and sets isInitialized, which the request, token
 * and permission-setter methods check before doing anything. Every permission result goes through
 * onPermissionGranted with a status of Granted, Denied, RationalDenided or PermanentDenied. The
 * denied statuses come from sendPushPermissionGranted, which combines a saved "request" flag with
 * the platform's rationale check. The constructor calls FirebaseApp.getInstance(), so the default
 * app must already exist when getInstance is first called.
 */
package com.callaro.gpppushservice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.callaro.commonlibrary.Debug
import com.callaro.commonlibrary.models.GppCommonResponse
import com.callaro.gpppushservice.models.GppGetPushPermissionModel
import com.callaro.gpppushservice.models.GppGetPushTokenModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.json.JSONObject

class GppFirebasePush private constructor() {
    val TAG: String = "GPPPUSH"
    private val firebasePushLifecycleCallbacks = GppFirebasePushLifecycleCallbacks()

    /**
     * Registering on the Application means the callbacks receive events for every activity of the
     * app, not only the one passed to init.
     */
    init {
        val appContext = FirebaseApp.getInstance().applicationContext as Application
        appContext.registerActivityLifecycleCallbacks(firebasePushLifecycleCallbacks)
    }

    companion object {
        /**
         * Created on the first getInstance call and returned unchanged after that; nothing resets
         * it.
         */
        private var instance: GppFirebasePush? = null
        @JvmStatic
        fun getInstance(): GppFirebasePush {
            if (instance == null) {
                instance = GppFirebasePush()
            }
            return instance!!
        }
    }

    private var pushEventListener: IGppPushEventComplete? = null
    var isInitialized = false
    var mainActivity: Activity? = null

    /**
     * A second call returns false and keeps the first activity and listener. If a FirebaseApp
     * already exists, it records the activity and listener and reports success without applying
     * the given ids. Otherwise an exception while building options is logged, isInitialized stays
     * false, and a later call can try again.
     */
    fun init(activity: Activity, projectId: String, apiKey: String, senderId: String, applicationId: String, pushEventListener: IGppPushEventComplete): Boolean {
        if (isInitialized) {
            Debug.Log("already initialized")
            return false;
        }

        this.pushEventListener = pushEventListener
        mainActivity = activity
        if (FirebaseApp.getApps(activity).isNotEmpty())
        {
            isInitialized = true
            return true
        }
        try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .setGcmSenderId(senderId)
                .build()
            FirebaseApp.initializeApp(activity, options)
            isInitialized = true
        } catch (e: Exception){
            Debug.Log(e.message!!)
        }

        return isInitialized;
    }

    /**
     * Unlike the methods below, this checks neither isInitialized nor the listener, so init must
     * have run first. Below Android 13 notification permission is not a runtime permission, so
     * Granted is sent directly.
     */
    fun isPushPermissionGranted(){
        val res = GppCommonResponse(0, "success")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    mainActivity!!.baseContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val granted = GppGetPushPermissionModel("Granted")
                res.setJsonObject(Json.encodeToJsonElement(granted))
                pushEventListener!!.onPermissionGranted(res.toJsonString())
            } else {
                sendPushPermissionGranted()
            }
        } else {
            val granted = GppGetPushPermissionModel("Granted")
            res.setJsonObject(Json.encodeToJsonElement(granted))
            pushEventListener!!.onPermissionGranted(res.toJsonString())
        }
    }

    fun requestPushPermission(){
        if(!isInitialized){
            Debug.Log(TAG,"NOT Initialized")
            return
        }

        if(pushEventListener == null){
            Debug.Log(TAG,"pushEventListener is null")
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The flag is written before the grant check, so after this has run once on
                // Android 13+, a denial without rationale is classed PermanentDenied instead of
                // Denied.
                val editor = mainActivity!!.getSharedPreferences("pushPermission", Context.MODE_PRIVATE).edit()
                editor.putBoolean("request",true)
                editor.apply()

                if (ContextCompat.checkSelfPermission(
                        mainActivity!!.baseContext,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val res = GppCommonResponse(0, "success")
                    val granted = GppGetPushPermissionModel("Granted")
                    res.setJsonObject(Json.encodeToJsonElement(granted))
                    pushEventListener!!.onPermissionGranted(res.toJsonString())
                } else {
                    // This branch sends nothing to the listener itself; startActivity is posted to
                    // the UI thread whichever thread called this method.
                    mainActivity!!.runOnUiThread {
                        val intent = Intent(mainActivity, GppPermissionActivity::class.java)
                        mainActivity!!.startActivity(intent)
                    }
                }
            } else {
                val res = GppCommonResponse(0, "success")
                val granted = GppGetPushPermissionModel("Granted")
                res.setJsonObject(Json.encodeToJsonElement(granted))
                pushEventListener!!.onPermissionGranted(res.toJsonString())
            }
        }
        catch (e: Exception){
            Debug.Log(e.message!!)
        }
    }

    /**
     * Returning true only means the token request was started. The token or error arrives later
     * through onTokenReceived.
     */
    fun getPushToken(): Boolean {
        if(!isInitialized){
            Debug.Log(TAG,"NOT Initialized")
            return false
        }

        if(pushEventListener == null){
            Debug.Log(TAG,"pushEventListener is null")
            return false
        }
        val notificationManager : NotificationManager = mainActivity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is created on every call with the same id. Creating an existing id keeps
        // that channel rather than adding a second one.
        val notificationChannel : NotificationChannel = NotificationChannel("gpppushservice", "gpppush", NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.setVibrationPattern(longArrayOf(100,200,300))

        notificationManager.createNotificationChannel(notificationChannel)

        // On failure the response has code -999 and the exception message, with no token payload.
        // On success the token model is attached.
        FirebaseMessaging.getInstance().token.addOnCompleteListener{task ->
            val res = if (task.isSuccessful) {
                GppCommonResponse(0, "success")
            } else {
                GppCommonResponse(-999, task.exception?.localizedMessage.toString())
            }

            if(task.isSuccessful){
                val tokenModel : GppGetPushTokenModel = GppGetPushTokenModel(task.result)
                res.setJsonObject(Json.encodeToJsonElement(tokenModel))
            }

            pushEventListener!!.onTokenReceived(res.toJsonString())
        }
        return true
    }

    /**
     * Needs mainActivity from init; it opens this app's page in the system notification settings
     * as a new task.
     */
    fun openNotificationSetting(){
        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(
                android.provider.Settings.EXTRA_APP_PACKAGE,
                mainActivity!!.packageName
            )
            .let {
                mainActivity!!.startActivity(it)
            }
    }

    /**
     * Takes a decision already known to the caller: true sends Granted, and false runs the same
     * denial classification that isPushPermissionGranted uses.
     */
    fun setPermissionIsGranted(isGranted: Boolean){
        if(!isInitialized){
            Debug.Log(TAG, "NOT Initialized")
            return
        }
        if(pushEventListener == null){
            Debug.Log(TAG, "pushEventListener is null")
            return
        }
        val res = GppCommonResponse(0, "success")
        if(isGranted){
            val granted = GppGetPushPermissionModel("Granted")
            res.setJsonObject(Json.encodeToJsonElement(granted))
            pushEventListener!!.onPermissionGranted(res.toJsonString())
        }else {
            sendPushPermissionGranted()
        }
    }

    /**
     * Each outcome here is a denial status, still sent through onPermissionGranted with code 0.
     */
    private fun sendPushPermissionGranted(){
        val res = GppCommonResponse(0, "success")
        // "request" is set once the permission has been asked for, telling a first denial from a permanent one
        val sharedPreferences = mainActivity!!.baseContext.getSharedPreferences("pushPermission", Context.MODE_PRIVATE)
        val isRequest = sharedPreferences.getBoolean("request",false)
        val isCanRequest =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    mainActivity!!,
                    Manifest.permission.POST_NOTIFICATIONS
        )

        // The rationale check is true after an earlier denial while prompts are still allowed, so
        // it wins over the saved flag. Example: rationale true gives RationalDenided; false with
        // no flag gives Denied; false with the flag gives PermanentDenied.
        if (isCanRequest){
            val result = GppGetPushPermissionModel("RationalDenided")
            res.setJsonObject(Json.encodeToJsonElement(result))
        }else{
            // With no rationale and no saved request, the permission was never asked for through
            // requestPushPermission.
            if(!isRequest){
                val result = GppGetPushPermissionModel("Denied")
                res.setJsonObject(Json.encodeToJsonElement(result))
            }else {
                val result = GppGetPushPermissionModel("PermanentDenied")
                res.setJsonObject(Json.encodeToJsonElement(result))
            }
        }
        pushEventListener!!.onPermissionGranted(res.toJsonString())
    }

    /**
     * params must be a JSON object string, or the JSONObject constructor throws. Each top-level
     * value is stored as its toString text, so {"level":3,"win":true} logs level "3" and win
     * "true", and nested objects become their JSON text. The default FirebaseApp context is used,
     * so mainActivity is not needed.
     */
    fun sendEvent(name: String, params: String){
        val jsonObj = JSONObject(params)
        val bundle = Bundle()
        for(key in jsonObj.keys()){
            bundle.putString(key,jsonObj.get(key).toString())
        }
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext).logEvent(name, bundle)
    }
}
