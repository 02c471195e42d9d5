package com.callaro.gppwebview

/**
 * The web view's background; GPPWebViewData.backgroundColor holds the ordinal.
 */
enum class GppWebViewBackgroundColor {
    WHITE,
    BLACK
}
