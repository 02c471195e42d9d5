package com.callaro.gppwebview

// 외부로 결과를 전달하기 위한 예제 클래스
// GppWebViewComplete.webViewCompleteReceived(resultCode,message) 를 wrapping 해서 사용할 콜백핸들러의 예제

class GppWebViewCompleteImplementation : GppWebViewComplete
{
    override fun webViewCompleteReceived(resultCode: String, message:String)
    {
        externalWebViewCompleteReceived(resultCode, message)
    }

    // Native; calling it throws UnsatisfiedLinkError unless a loaded library provides it.
    external fun externalWebViewCompleteReceived(resultCode: String,message:String)
}
