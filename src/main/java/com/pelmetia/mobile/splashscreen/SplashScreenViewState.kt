/*
 * Defines the outcomes the splash screen can reach; singleton objects carry no data, while classes
 * carry the message reference, account or message details they need.
 */
package com.pelmetia.mobile.splashscreen

import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference

/**
 * Because the class is sealed, a when over these states can be exhaustive without an else branch.
 */
sealed class SplashScreenViewState {
    object Inbox: SplashScreenViewState()
    object Close: SplashScreenViewState()
    class MessageReady(val messageReference: MessageReference): SplashScreenViewState()
    class NeedsProvisioning(val account: Account): SplashScreenViewState()
    /**
     * Both fields default to null, so MessageNotFound() with no arguments is a valid state.
     */
    class MessageNotFound(val subject: String? = null, val senderEmail: String? = null): SplashScreenViewState()
    object Unauthorized: SplashScreenViewState()
    object NoAccount: SplashScreenViewState()
    object ContractFailed: SplashScreenViewState()

}
