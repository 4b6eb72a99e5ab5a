package com.pelmetia.mobile.splashscreen

import com.melletix.k9.controller.MessageReference

sealed class SplashScreenEvent{
    object Started : SplashScreenEvent()
    object Dismissed : SplashScreenEvent()
    class MessageOpened(val messageReference: MessageReference): SplashScreenEvent()
    /**
     * Either field may be null, so receivers must handle partial credentials.
     */
    class Credentials(val email: String?, val token: String?): SplashScreenEvent()

}
