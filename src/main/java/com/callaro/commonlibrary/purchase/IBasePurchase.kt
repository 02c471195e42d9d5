/*
 * Every method returns Unit, so any outcome must be reported through another channel, such as the
 * PurchaseComplete handed to init.
 */
package com.callaro.commonlibrary.purchase

interface IBasePurchase {
    fun init(purchaseComplete: PurchaseComplete)
    fun refresh(itemIds: Array<String>)
    fun getUnconsumedReceipts()
    fun purchase(itemId: String, payload: String)
    fun consume(itemId: String)
    fun consumeAll()
    fun restore(itemId: String)
    fun restoreAll()
    fun getStoreCountryCode()
}
