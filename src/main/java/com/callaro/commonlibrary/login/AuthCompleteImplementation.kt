/*
 * Implements the auth callbacks by passing each message unchanged to a matching native function,
 * so completion events reach code outside the JVM.
 */
package com.callaro.commonlibrary.login

class AuthCompleteImplementation : AuthComplete {

    override fun OnInitCompleteReceived(message: String) {
         externalOnInitCompleteReceived(message)
    }

    override fun OnLoginCompleteReceived(message:String){
         externalOnLoginCompleteReceived(message)
    }

    override fun OnSilentLoginCompleteReceived(message:String){
        externalOnSilentLoginCompleteReceived(message)
    }

    override fun OnLogoutCompleteReceived(message:String){
        externalOnLogoutCompleteReceived(message)
    }
    /**
     * These are external, so their bodies come from a loaded native library; calling one before
     * that library is loaded throws UnsatisfiedLinkError.
     */
    external fun externalOnInitCompleteReceived(message: String)
    external fun externalOnLoginCompleteReceived(message: String)
    external fun externalOnSilentLoginCompleteReceived(message:String)
    external fun externalOnLogoutCompleteReceived(message:String)
}
