/*
 * Serializable holder for a permission result, with granted carried as a string.
 */
package com.callaro.gpppushservice.models

import kotlinx.serialization.Serializable

@Serializable
data class GppGetPushPermissionModel(
    val granted: String
)
