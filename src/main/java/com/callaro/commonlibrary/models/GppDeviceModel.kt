/*
 * Holds device identity and memory figures and builds an org.json object from them; every
 * constructor argument defaults to an empty string or zero.
 */
package com.callaro.commonlibrary.models

import kotlinx.serialization.Serializable
import org.json.JSONException
import org.json.JSONObject

@Serializable
class GppDeviceModel {
    var model: String
    var manufacture: String
    var brand: String
    var board: String
    var hardware: String
    var availMem: Long
    var totalMem: Long

    constructor(
        model: String = "",
        manufacture: String = "",
        brand: String = "",
        board: String = "",
        hardware: String = "",
        availMem: Long = 0,
        totalMem: Long = 0
    ) {
        this.model = model
        this.manufacture = manufacture
        this.brand = brand
        this.board = board
        this.hardware = hardware
        this.availMem = availMem
        this.totalMem = totalMem
    }

    /**
     * Keys are capitalized, unlike the property names kotlinx.serialization would use, so the two
     * JSON forms differ; JSONObject.put declares JSONException, which is passed on to callers.
     */
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val obj = JSONObject()
        obj.put("Model", model)
        obj.put("Manufacture", manufacture)
        obj.put("Brand", brand)
        obj.put("Board", board)
        obj.put("Hardware", hardware)
        obj.put("AvailMem", availMem)
        obj.put("TotalMem", totalMem)
        return obj
    }
}
