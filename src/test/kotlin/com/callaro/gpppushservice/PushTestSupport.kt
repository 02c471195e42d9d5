package com.callaro.gpppushservice

import org.json.JSONObject

class PushEvents : IGppPushEventComplete {
    val tokens = mutableListOf<String>()
    val permissions = mutableListOf<String>()

    override fun onTokenReceived(message: String) {
        tokens += message
    }

    override fun onPermissionGranted(message: String) {
        permissions += JSONObject(message).getJSONObject("responseObject").getString("granted")
    }
}

/** A new GppFirebasePush for this test's app: the one of an earlier test holds that test's app. */
fun newPush(): GppFirebasePush {
    GppFirebasePush::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return GppFirebasePush.getInstance()
}
