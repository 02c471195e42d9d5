/*
 * Pairs a numeric result code with a message and serialises both as one JSON object; the two
 * setters replace the message with JSON text.
 */
package com.callaro.commonlibrary.purchase

import org.json.JSONArray
import org.json.JSONObject

class PurchaseResponse {
    var responseCode = 0
    var message = ""

    constructor(responseCode: Int, message: String) {
        this.responseCode = responseCode
        this.message = message
    }

    fun setJsonArray(jsonArray: JSONArray) {
        message = jsonArray.toString()
    }

    fun setJsonObject(jsonObject: JSONObject) {
        message = jsonObject.toString()
    }

    /**
     * message is a String, so JSON set through setJsonArray is quoted rather than nested: (0,
     * "[1]") gives {"responseCode":0,"message":"[1]"}.
     */
    fun toJsonString() : String {
        return JSONObject().put("responseCode", responseCode).put("message", message).toString()
    }
}
