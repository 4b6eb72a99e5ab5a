package com.pelmetia.mobile.splashscreen

import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference

sealed class SplashScreenViewState {
    object Idle: SplashScreenViewState()
    object Loading: SplashScreenViewState()
    class MessageReady(val messageReference: MessageReference): SplashScreenViewState()
    class AccountReady(val account: Account): SplashScreenViewState()
    /**
     * Both fields default to null, so Credentials() with no arguments is a valid state.
     */
    class Credentials(val email: String? = null, val token: String? = null): SplashScreenViewState()
    object Logout: SplashScreenViewState()
    object Error: SplashScreenViewState()
    object Finished: SplashScreenViewState()

}
