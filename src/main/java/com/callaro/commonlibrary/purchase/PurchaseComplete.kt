/*
 * Callback contract whose eight methods each take a single String message; their names pair with
 * the operations declared in IBasePurchase.
 */
package com.callaro.commonlibrary.purchase

interface PurchaseComplete {

    fun initComplete(message: String)

    fun refreshComplete(message: String)

    fun getPurchasesComplete(message: String)

    fun purchaseComplete(message: String)

    fun consumeComplete(message: String)

    fun restoreComplete(message: String)

    fun restoreAllComplete(message: String)

    fun getCountryCodeComplete(message: String)

}
