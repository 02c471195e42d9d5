package com.callaro.gppwebview

/**
 * The screen rotation of GppWebViewActivity; GPPWebViewData.rotation holds the ordinal, so the
 * order stays as it is.
 */
enum class GppWebViewRotation {
    GPP_ROTATION_BEHIND,
    GPP_ROTATION_LANDSCAPE,
    GPP_ROTATION_PORTRAIT,
    GPP_ROTATION_ALL
}
