/*
 * Contract for dispatching a named method together with a JSON payload.
 */
package com.callaro.gppwebview

import org.json.JSONObject

interface IMethodInvoker {
    fun invokeMethod(method: String, jsonMessage: JSONObject)
}
