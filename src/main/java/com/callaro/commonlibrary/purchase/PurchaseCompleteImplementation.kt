/*
 * Bridges PurchaseComplete callbacks into native code: each override passes its message unchanged
 * to a matching external function, so the class holds no state and adds no logic. The external
 * functions are bound through JNI at run time, so the native library that defines them has to be
 * loaded before any callback fires, otherwise the call throws UnsatisfiedLinkError.
 */
package com.callaro.commonlibrary.purchase

class PurchaseCompleteImplementation : PurchaseComplete {

    override fun initComplete(message: String) {
        externalOnInitCompleteReceived(message)
    }

    override fun refreshComplete(message: String) {
        externalOnRefreshompleteReceived(message)
    }

    override fun getPurchasesComplete(message: String) {
        externalOnGetPurchasesCompleteReceived(message)
    }

    override fun purchaseComplete(message: String) {
        externalOnPurchaseCompleteReceived(message)
    }

    override fun consumeComplete(message: String) {
        externalOnConsumeCompleteReceived(message)
    }

    override fun restoreComplete(message: String) {
        externalOnRestoreCompleteReceived(message)
    }

    override fun restoreAllComplete(message: String) {
        externalOnRestoreAllCompleteReceived(message)
    }

    override fun getCountryCodeComplete(message: String) {
        externalOnGetCountryCodeComplete(message)
    }

    /**
     * JNI symbol names are built from the package, class and method names, so renaming any of
     * these functions or moving the class breaks the link to the native side.
     */
    external fun externalOnInitCompleteReceived(message: String)
    external fun externalOnRefreshompleteReceived(message: String)
    external fun externalOnGetPurchasesCompleteReceived(message: String)
    external fun externalOnPurchaseCompleteReceived(message: String)
    external fun externalOnConsumeCompleteReceived(message: String)
    external fun externalOnRestoreCompleteReceived(message: String)
    external fun externalOnRestoreAllCompleteReceived(message: String)
    external fun externalOnGetCountryCodeComplete(message: String)
}
