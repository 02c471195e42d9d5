/*
 * Serializable pair of a numeric error code and an optional description.
 */
package com.callaro.commonlibrary

import kotlinx.serialization.Serializable

@Serializable
class GppErrorCode(
    var errorCode: Int,
    var description: String = ""
) {}
