/*
 * Declares the callbacks through which token and permission results are delivered as strings.
 */
package com.callaro.gpppushservice

interface IGppPushEventComplete {
    fun onTokenReceived(message: String);
    fun onPermissionGranted(message: String);
}
