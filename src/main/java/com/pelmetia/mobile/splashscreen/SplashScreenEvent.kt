package com.pelmetia.mobile.splashscreen

import com.melletix.k9.controller.MessageReference

sealed class SplashScreenEvent{
    object ContractFailed : SplashScreenEvent()
    object Unauthorized : SplashScreenEvent()
    class MessageFound(val messageReference: MessageReference): SplashScreenEvent()
    /**
     * Either field may be null, so receivers must handle a partial message description.
     */
    class MessageNotFound(val subject: String?, val senderEmail: String?): SplashScreenEvent()

}
