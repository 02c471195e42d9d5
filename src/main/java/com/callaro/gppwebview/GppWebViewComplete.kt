/*
 * Callback that receives the result code and message when the page closes.
 */
package com.callaro.gppwebview

interface GppWebViewComplete
{
    fun webViewCompleteReceived(resultCode:String, message:String)
}
