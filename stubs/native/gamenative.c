/*
 * Stand-in for the Unity game's native library, the host that loads this plug-in: it implements
 * every `external` method of the *CompleteImplementation classes, and where the game would act on
 * a result it prints the call as one line, "<method> <arguments>", to standard error.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *method, jstring first, jstring second)
{
    const char *a = (*env)->GetStringUTFChars(env, first, NULL);
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    if (b) {
        fprintf(stderr, "%s %s %s\n", method, a, b);
        (*env)->ReleaseStringUTFChars(env, second, b);
    } else {
        fprintf(stderr, "%s %s\n", method, a);
    }
    (*env)->ReleaseStringUTFChars(env, first, a);
    fflush(stderr);
}

#define RECEIVE(owner, method) \
    JNIEXPORT void JNICALL Java_com_callaro_##owner##_##method(JNIEnv *env, jobject self, jstring message) \
    { print(env, #method, message, NULL); }

RECEIVE(commonlibrary_login_AuthCompleteImplementation, externalOnInitCompleteReceived)
RECEIVE(commonlibrary_login_AuthCompleteImplementation, externalOnLoginCompleteReceived)
RECEIVE(commonlibrary_login_AuthCompleteImplementation, externalOnSilentLoginCompleteReceived)
RECEIVE(commonlibrary_login_AuthCompleteImplementation, externalOnLogoutCompleteReceived)

RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnInitCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnRefreshompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnGetPurchasesCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnPurchaseCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnConsumeCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnRestoreCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnRestoreAllCompleteReceived)
RECEIVE(commonlibrary_purchase_PurchaseCompleteImplementation, externalOnGetCountryCodeComplete)

RECEIVE(gpppushservice_PushEventCompleteImplementation, externalOnTokenReceived)
RECEIVE(gpppushservice_PushEventCompleteImplementation, externalOnPermissionGranted)

JNIEXPORT void JNICALL Java_com_callaro_gppwebview_GppWebViewCompleteImplementation_externalWebViewCompleteReceived(
    JNIEnv *env, jobject self, jstring resultCode, jstring message)
{
    print(env, "externalWebViewCompleteReceived", resultCode, message);
}
