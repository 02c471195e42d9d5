/*
 * Checks the JSON text built by the two response types. GppCommonResponse leaves out an empty
 * message and writes its payload as nested JSON. PurchaseResponse puts its payload as text into
 * the message field. In both types, setting a second payload replaces the first.
 */
package com.callaro.commonlibrary

import com.callaro.commonlibrary.models.GppCommonResponse
import com.callaro.commonlibrary.purchase.PurchaseResponse
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ResultJsonTest {
    @Test
    fun commonResponseLeavesOutWhatIsUnset() {
        // An empty message leaves responseMessage out entirely rather than writing an empty
        // string.
        assertEquals("""{"responseCode":-1}""", GppCommonResponse(-1, "").toJsonString())
        assertEquals("""{"responseCode":0,"responseMessage":"success"}""", GppCommonResponse(0, "success").toJsonString())
    }

    @Test
    fun commonResponseCarriesTheLastPayloadSet() {
        val response = GppCommonResponse(0, "success")
        response.setJsonArray(buildJsonArray { add(JsonPrimitive(1)) })
        assertEquals("""{"responseCode":0,"responseMessage":"success","responseObject":[1]}""", response.toJsonString())
        // Setting an object after an array replaces responseObject instead of adding a second
        // field.
        response.setJsonObject(buildJsonObject { put("pushToken", JsonPrimitive("t")) })
        assertEquals("""{"responseCode":0,"responseMessage":"success","responseObject":{"pushToken":"t"}}""", response.toJsonString())
    }

    @Test
    fun purchaseResponseEmbedsItsPayloadAsText() {
        assertEquals("""{"responseCode":2,"message":"fail"}""", PurchaseResponse(2, "fail").toJsonString())
        val response = PurchaseResponse(0, "")
        response.setJsonArray(JSONArray(listOf("a")))
        // The message is read back as a string, so the array is embedded as its JSON text, not as
        // a nested array.
        assertEquals("[\"a\"]", JSONObject(response.toJsonString()).getString("message"))
        response.setJsonObject(JSONObject().put("id", 1))
        assertEquals("{\"id\":1}", JSONObject(response.toJsonString()).getString("message"))
    }
}
