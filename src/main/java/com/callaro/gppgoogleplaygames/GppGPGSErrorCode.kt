/*
 * Holds the fixed negative codes and descriptions that GppGPGS puts into GppCommonResponse. A
 * success is reported separately, with code 0.
 */
package com.callaro.gppgoogleplaygames

import com.callaro.commonlibrary.GppErrorCode

class GppGPGSErrorCode{
    companion object {
        val UNAVAILABLE = GppErrorCode(-1, "GooglePlayServices Unavailable")
        val TIME_OUT = GppErrorCode(-2, "timeout")
        val NOT_AUTHENTICATED = GppErrorCode(-901, "not authenticated")
        val REQUEST_SERVER_ACCESSTOKEN_FAILED = GppErrorCode(-902, "requestServerSideAccess failed")
        val GET_PLAYERCLIENT_FAILED = GppErrorCode(-903, "getPlayersClient failed")
    }
}
