/*
 * Reads a JSON string into an immutable set of web view display settings. The companion's
 * deserializeJson reads every key with org.json's lenient opt getters, so an absent or mistyped
 * key gives a default value instead of throwing. The caller gets a fully populated object
 * whichever keys are present.
 */
package com.callaro.gppwebview

import org.json.JSONObject

public data class GPPWebViewData(
  val url: String,
  val title: String,
  val userAgent: String,
  val schemes: Array<String>,
  val marginTop: Int,
  val marginBottom: Int,
  val marginLeft: Int,
  val marginRight: Int,
  val zoom: Boolean,
  val canGoBack: Boolean,
  val openLinkOutBrowser: Boolean,
  val rotation: Int,
  val backgroundColor: Int,
  ) {
  public companion object {
    public fun deserializeJson(jsonString: String?): GPPWebViewData {
      val jsonObject = JSONObject(jsonString)
      val url = jsonObject.optString("url")
      val title = jsonObject.optString("title")
      val userAgent = jsonObject.optString("userAgent")
      val schemesData = jsonObject.optJSONArray("schemes")
      // A missing or non-array "schemes" value gives an empty array. Otherwise each element is
      // read with optString, so ["a", 5] becomes ["a", "5"].
      val schemes: Array<String> = if (schemesData != null) {
        Array(schemesData.length()) { index ->
          schemesData.optString(index)
        }
      } else {
        arrayOf()
      }
      // Missing numeric keys read as 0 and missing flags as false. So {"url":"x"} yields zero
      // margins, rotation 0, backgroundColor 0 and every flag off.
      val marginTop = jsonObject.optInt("marginTop")
      val marginBottom = jsonObject.optInt("marginBottom")
      val marginLeft = jsonObject.optInt("marginLeft")
      val marginRight = jsonObject.optInt("marginRight")
      val zoom = jsonObject.optBoolean("zoom")
      val canGoBack = jsonObject.optBoolean("canGoBack")
      val openLinkOutBrowser = jsonObject.optBoolean("openLinkOutBrowser")
      val rotation = jsonObject.optInt("rotation")
      val backgroundColor = jsonObject.optInt("backgroundColor")

      return GPPWebViewData(
        url = url,
        title = title,
        userAgent = userAgent,
        schemes = schemes,
        marginTop = marginTop,
        marginBottom = marginBottom,
        marginLeft = marginLeft,
        marginRight = marginRight,
        zoom = zoom,
        canGoBack = canGoBack,
        openLinkOutBrowser = openLinkOutBrowser,
        rotation = rotation,
        backgroundColor = backgroundColor,
      )

    }
  }
}
