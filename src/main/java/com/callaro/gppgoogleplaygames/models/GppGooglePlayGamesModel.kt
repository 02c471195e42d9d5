/*
 * Holds a Google Play Games access token and player id as a serializable value, built through a
 * chained builder whose setters each return the builder itself.
 */
package com.callaro.gppgoogleplaygames.models

import kotlinx.serialization.Serializable

@Serializable
class GppGooglePlayGamesModel(
    private var accessToken: String = "",
    private var playerId: String = "",
) {
    class Builder {
        private var accessToken: String = ""
        private var playerId: String = ""

        fun setAccessToken(accessToken: String) = apply { this.accessToken = accessToken }
        fun setPlayerId(playerId: String) = apply { this.playerId = playerId }

        /**
         * Any field never set stays an empty string.
         */
        fun build(): GppGooglePlayGamesModel = GppGooglePlayGamesModel(
            accessToken,
            playerId
        )
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
