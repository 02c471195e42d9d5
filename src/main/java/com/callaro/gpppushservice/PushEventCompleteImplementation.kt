/*
 * Forwards each callback to a native method; a native library exporting matching JNI symbols must
 * be loaded first, or the call throws UnsatisfiedLinkError.
 */
package com.callaro.gpppushservice

class PushEventCompleteImplementation: IGppPushEventComplete {
    external fun externalOnTokenReceived(message: String)

    external fun externalOnPermissionGranted(message: String)

    override fun onTokenReceived(message: String) {
        externalOnTokenReceived(message)
    }

    override fun onPermissionGranted(message: String) {
        externalOnPermissionGranted(message)
    }
}
