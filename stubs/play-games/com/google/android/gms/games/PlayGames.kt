/*
 * Stand-in for the Play Games Services v2 client (com.google.android.gms.games), which no registry
 * here serves. It keeps one device account, named by the system property "playgames.account" (its
 * player id); without it nobody can sign in. signIn signs that account in and the app remembers it
 * in its preferences; the server auth code is computed from the client id, the player and a count
 * that forceRefreshToken raises. Results come back as play-services-tasks Tasks.
 */
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

object PlayGamesSdk {
    internal var initialized = false

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }
}

object PlayGames {
    @JvmStatic
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient(initialized(activity))

    @JvmStatic
    fun getPlayersClient(activity: Activity): PlayersClient = PlayersClient(initialized(activity))

    private fun initialized(activity: Activity) =
        activity.also { check(PlayGamesSdk.initialized) { "PlayGamesSdk.initialize was not called" } }
}

class AuthenticationResult(val isAuthenticated: Boolean)

class Player(val playerId: String)

private fun preferences(activity: Activity) = activity.getSharedPreferences("playgames.account", Context.MODE_PRIVATE)

/** The device account's player id while it is signed in to this app, else null. */
private fun signedInPlayer(activity: Activity): String? =
    preferences(activity).getString("signedIn", null)?.takeIf { it == System.getProperty("playgames.account") }

class GamesSignInClient internal constructor(private val activity: Activity) {
    fun isAuthenticated(): Task<AuthenticationResult> =
        Tasks.forResult(AuthenticationResult(signedInPlayer(activity) != null))

    fun signIn(): Task<AuthenticationResult> {
        val account = System.getProperty("playgames.account")
        if (!account.isNullOrEmpty()) {
            preferences(activity).edit().putString("signedIn", account).apply()
        }
        return isAuthenticated()
    }

    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> {
        val player = signedInPlayer(activity)
            ?: return Tasks.forException(IllegalStateException("not signed in"))
        val preferences = preferences(activity)
        var count = preferences.getInt("tokenCount", 0)
        if (forceRefreshToken) {
            count++
            preferences.edit().putInt("tokenCount", count).apply()
        }
        val digest = MessageDigest.getInstance("SHA-256").digest("$serverClientId|$player|$count".toByteArray())
        return Tasks.forResult("4/" + digest.joinToString("") { "%02x".format(it) }.take(40))
    }
}

class PlayersClient internal constructor(private val activity: Activity) {
    val currentPlayer: Task<Player>
        get() = currentPlayerId.continueWith { Player(it.result) }

    val currentPlayerId: Task<String>
        get() = signedInPlayer(activity)?.let { Tasks.forResult(it) }
            ?: Tasks.forException(IllegalStateException("not signed in"))
}
