/*
 * Wraps Play Games Services sign-in behind one shared instance and reports every outcome to an
 * AuthComplete listener as a JSON string built from GppCommonResponse. init stores the activity,
 * OAuth client id and listener, checks Play services availability, then silently checks
 * authentication and, if signed in, fetches the player and then server-side access. login runs the
 * interactive sign-in, then getLoginSuccessParams fetches server-side access and then the player
 * id. Each flow races a one-second timer thread against the first Play Games answer, using a local
 * isAccepted flag under the instance's monitor, so only one of the two is reported. init must run
 * before login, because login reads the lateinit fields that init sets.
 */
package com.callaro.gppgoogleplaygames

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.callaro.commonlibrary.Debug
import com.callaro.commonlibrary.login.AuthComplete
import com.callaro.commonlibrary.models.GppCommonResponse
import com.callaro.gppgoogleplaygames.models.GppGooglePlayGamesModel
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class GppGPGS {
    companion object {
        /**
         * Created lazily by getInstance and returned on every later call, so all callers share the
         * fields below.
         */
        private var instance: GppGPGS? = null

        @JvmStatic
        fun getInstance():GppGPGS {
            if(instance == null)
                instance = GppGPGS()
            return instance!!
        }
    }

    private val TAG = "GPPGPGS"
    /**
     * Milliseconds each timer thread sleeps before checking for an answer, so TIME_OUT can arrive
     * one second after init or login starts.
     */
    private val timeOutms: Long = 1000

    /**
     * Set only by init; login and getLoginSuccessParams read them, so calling either before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mainActivity: Activity
    private lateinit var oauthClientId: String
    private lateinit var loginListener:AuthComplete

    /**
     * Only initializes the Play Games SDK with the given context and stores nothing, so init is
     * still needed before login.
     */
    fun initGpgs(context: Context){
        PlayGamesSdk.initialize(context)
        Debug.Log("init success")
    }

    fun init(activity: Activity, oauthClientId: String, listener: AuthComplete){
        mainActivity = activity
        this.oauthClientId = oauthClientId
        loginListener = listener

        // Any status other than ConnectionResult.SUCCESS ends init here with UNAVAILABLE,
        // before the timeout thread starts or any Play Games call is made.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainActivity) != ConnectionResult.SUCCESS) {
            val result = GppCommonResponse(GppGPGSErrorCode.UNAVAILABLE.errorCode, GppGPGSErrorCode.UNAVAILABLE.description)
            loginListener.OnInitCompleteReceived(result.toJsonString())
            return
        }
        // A local flag captured by both the timer thread and the completion listener. Neither
        // lambda has its own receiver, so both synchronized(this) blocks lock the GppGPGS
        // instance. Whichever side flips the flag first sends the single report.
        var isAccepted = false
        // Reports a timeout if the authentication check has not answered in time
        thread{
            Thread.sleep(timeOutms)
            synchronized(this){
                if(!isAccepted){
                    isAccepted = true
                    val result = GppCommonResponse(GppGPGSErrorCode.TIME_OUT.errorCode, GppGPGSErrorCode.TIME_OUT.description)
                    // The timeout callback is posted to the UI thread, where Task listeners added
                    // without an executor also run.
                    mainActivity.runOnUiThread {
                        loginListener.OnInitCompleteReceived(result.toJsonString())
                    }
                }
            }
        }

        PlayGames.getGamesSignInClient(mainActivity).isAuthenticated().addOnCompleteListener {
            // Set before the result is checked, so any completion, success or failure, stops the
            // timeout thread from reporting TIME_OUT; an answer after TIME_OUT is not reported.
            synchronized(this){
                if(isAccepted) return@addOnCompleteListener
                isAccepted = true
            }
            // The && short-circuit keeps it.result from being read on a failed task, where
            // getResult throws. A failed task and an unauthenticated result both end in
            // NOT_AUTHENTICATED.
            if(it.isSuccessful && it.result.isAuthenticated == true) {// Continue with Play Games Services
                PlayGames.getPlayersClient(mainActivity).currentPlayer.addOnCompleteListener { playerResult ->
                    if(playerResult.isSuccessful) {
                        // Passes forceRefreshToken as false here, while the login path passes
                        // true.
                        PlayGames.getGamesSignInClient(mainActivity).requestServerSideAccess(oauthClientId, false)
                            .addOnCompleteListener { serverAccessResult ->
                                if(serverAccessResult.isSuccessful) {
                                    // Code 0 marks success. The model holding the server-side
                                    // access result and the player id is serialized with
                                    // kotlinx.serialization and attached as the response's JSON
                                    // object.
                                    val result = GppCommonResponse(0, "success")
                                    val model = GppGooglePlayGamesModel.newBuilder()
                                        .setAccessToken(serverAccessResult.result)
                                        .setPlayerId(playerResult.result.playerId).build()
                                    result.setJsonObject(Json.encodeToJsonElement(model))
                                    this.loginListener.OnInitCompleteReceived(result.toJsonString())
                                } else {
                                    val result = GppCommonResponse(GppGPGSErrorCode.REQUEST_SERVER_ACCESSTOKEN_FAILED.errorCode, GppGPGSErrorCode.REQUEST_SERVER_ACCESSTOKEN_FAILED.description)
                                    this.loginListener.OnInitCompleteReceived(result.toJsonString())
                                }
                            }

                    }else {
                        val result = GppCommonResponse(GppGPGSErrorCode.GET_PLAYERCLIENT_FAILED.errorCode, GppGPGSErrorCode.GET_PLAYERCLIENT_FAILED.description)
                        this.loginListener.OnInitCompleteReceived(result.toJsonString())
                    }
                }
            }else{
                val result = GppCommonResponse(GppGPGSErrorCode.NOT_AUTHENTICATED.errorCode, GppGPGSErrorCode.NOT_AUTHENTICATED.description)
                this.loginListener.OnInitCompleteReceived(result.toJsonString())
            }
        }
    }

    /**
     * Reuses the activity, client id and listener stored by init. On success, the report is sent
     * from getLoginSuccessParams through OnLoginCompleteReceived.
     */
    fun login(){
        var isAccepted = false
        // Reports a timeout if sign-in has not answered in time; not while the sign-in screen,
        // which takes the window focus, is shown
        thread{
            Thread.sleep(timeOutms)
            synchronized(this){
                // The check runs once, so if the window lacks focus when the timer wakes, no
                // TIME_OUT is ever sent for this call.
                if(!isAccepted && mainActivity.hasWindowFocus()){
                    isAccepted = true
                    val result = GppCommonResponse(GppGPGSErrorCode.TIME_OUT.errorCode, GppGPGSErrorCode.TIME_OUT.description)
                    mainActivity.runOnUiThread {
                        loginListener.OnInitCompleteReceived(result.toJsonString())
                    }
                }
            }
        }

        // The availability status is only logged. Unlike in init, a non-success status does not
        // stop the sign-in attempt.
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainActivity)
        Debug.Log("RESULT :: $availability")
        PlayGames.getGamesSignInClient(mainActivity).signIn().addOnCompleteListener {
            // Set first so that a failed sign-in also suppresses the TIME_OUT report; an answer
            // after TIME_OUT is not reported.
            synchronized(this){
                if(isAccepted) return@addOnCompleteListener
                isAccepted = true
            }
            if (it.isSuccessful && it.result.isAuthenticated == true) {// Continue with Play Games Services
                getLoginSuccessParams()
            }else{
                val result = GppCommonResponse(GppGPGSErrorCode.NOT_AUTHENTICATED.errorCode, GppGPGSErrorCode.NOT_AUTHENTICATED.description)
                this.loginListener.OnInitCompleteReceived(result.toJsonString())
            }
        }
    }

    /**
     * Uses the given activity rather than the stored one, so it needs no prior init. Any exception
     * from the feature lookup yields false.
     */
    fun isPC(activity: Activity): Boolean {
        return try{
            activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        }catch (_: Exception){
            false
        }
    }

    /**
     * Requests server-side access with a forced token refresh, then the current player id, and
     * packs both into the success payload. A failure at either step sends that step's error code,
     * and no later step runs.
     */
    private fun getLoginSuccessParams() {
        PlayGames.getGamesSignInClient(mainActivity).requestServerSideAccess(// Server ID used to request server side access.
            oauthClientId,
            /* forceRefreshToken= */true
        ).addOnCompleteListener { serverSideResult ->
            if(serverSideResult.isSuccessful){
                // currentPlayerId yields the id string directly, whereas init reads playerId from
                // the Player returned by currentPlayer.
                PlayGames.getPlayersClient(mainActivity).currentPlayerId.addOnCompleteListener { playerResult ->
                    if(playerResult.isSuccessful) {
                        val result = GppCommonResponse(0, "success")
                        val model = GppGooglePlayGamesModel.newBuilder()
                            .setAccessToken(serverSideResult.result)
                            .setPlayerId(playerResult.result).build()
                        result.setJsonObject(Json.encodeToJsonElement(model))
                        this.loginListener.OnLoginCompleteReceived(result.toJsonString())
                    }else {
                        val result = GppCommonResponse(
                            GppGPGSErrorCode.GET_PLAYERCLIENT_FAILED.errorCode,
                            GppGPGSErrorCode.GET_PLAYERCLIENT_FAILED.description
                        )
                        this.loginListener.OnInitCompleteReceived(result.toJsonString())
                    }
                }

            }else{
                val result = GppCommonResponse(GppGPGSErrorCode.REQUEST_SERVER_ACCESSTOKEN_FAILED.errorCode, GppGPGSErrorCode.REQUEST_SERVER_ACCESSTOKEN_FAILED.description)
                this.loginListener.OnInitCompleteReceived(result.toJsonString())
            }
        }
    }
}
