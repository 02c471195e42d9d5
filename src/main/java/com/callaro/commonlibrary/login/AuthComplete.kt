/*
 * Callbacks for init, login, silent login and logout completion, each taking a string message.
 */
package com.callaro.commonlibrary.login

interface AuthComplete {
    fun OnInitCompleteReceived(message: String)

    fun OnLoginCompleteReceived(message: String)

    fun OnSilentLoginCompleteReceived(message: String)

    fun OnLogoutCompleteReceived(message: String)
}
