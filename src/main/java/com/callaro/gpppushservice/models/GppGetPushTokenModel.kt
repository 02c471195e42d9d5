/*
 * Serializable holder for a push token string under the pushToken key.
 */
package com.callaro.gpppushservice.models

import kotlinx.serialization.Serializable

@Serializable
data class GppGetPushTokenModel(
    val pushToken: String
)
