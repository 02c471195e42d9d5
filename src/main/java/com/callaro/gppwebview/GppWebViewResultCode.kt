/*
 * Named outcomes, each paired with an integer code. 200, 400 and 500 follow HTTP status values,
 * and -1 marks an unknown error.
 */
package com.callaro.gppwebview

enum class GppWebViewResultCode(val code: Int) {
    RESULT_NETWORK_ERROR(100),
    RESULT_URL_OK(200),
    RESULT_HTTP_ERROR(400),
    RESULT_SERVER_ERROR(500),
    RESULT_DEEPLINK_ERROR(995),
    RESULT_EMPTY_URL(996),
    RESULT_CUSTOMTABS_ERROR(997),
    RESULT_CUSTOMTABS_NOT_SUPPORT(998),
    RESULT_USER_DISMISS(999),
    RESULT_LOAD_FAILED(2001),
    RESULT_AUTH_FAILED(3001),
    RESULT_SSL_ERROR(4001),
    RESULT_UNKNOWN_ERROR(-1)
}
