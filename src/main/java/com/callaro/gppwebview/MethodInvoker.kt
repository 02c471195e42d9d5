/*
 * Fulfils the invoker contract only by logging the method name and JSON message, with no other
 * effect.
 */
package com.callaro.gppwebview

import android.util.Log

import org.json.JSONObject

class MethodInvoker : IMethodInvoker {
    override fun invokeMethod(method: String, jsonMessage: JSONObject) {
        Log.d("METHODINVOKER 2.0.0", "Method: $method  Message: $jsonMessage")
    }
}
