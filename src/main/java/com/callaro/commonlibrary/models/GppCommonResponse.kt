/*
 * Wraps a result code, message and optional JSON payload, and encodes itself as a JSON string.
 */
package com.callaro.commonlibrary.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Serializable
class GppCommonResponse {
    var responseCode: Int
    var responseMessage: String = ""
    var responseObject: JsonElement? = null

    constructor(responseCode: Int, message: String) {
        this.responseCode = responseCode
        this.responseMessage = message
    }

    /**
     * Both setters fill the same field, so the later call wins.
     */
    fun setJsonArray(jsonArray: JsonArray) {
        this.responseObject = jsonArray
    }

    fun setJsonObject(jsonObject: JsonElement) {
        this.responseObject = jsonObject
    }

    /**
     * The default Json skips fields left at their defaults, so an empty message or a null payload
     * is omitted; responseCode is always written.
     */
    fun toJsonString(): String {
        return Json.encodeToString(this)
    }
}
