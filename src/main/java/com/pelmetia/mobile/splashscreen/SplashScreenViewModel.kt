package com.pelmetia.mobile.splashscreen

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.net.Uri
import com.melletix.k9.Account
import com.melletix.k9.Preferences
import com.pelmetia.mobile.account.AccountSetupChecker
import com.pelmetia.mobile.analytics.events.MessageTimingTracker
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.api.acm.ContractResult
import com.pelmetia.mobile.common.livedata.SingleLiveEvent
import com.pelmetia.mobile.secure.SecureMessageFinder
import com.pelmetia.mobile.secure.SecureReaderLink
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg

class SplashScreenViewModel(
    private val userSettingsRefresher: AccountSetupChecker,
    private val contractFetcher: ContractFetcher,
    private val secureEmailFinder: SecureMessageFinder,
    private val viewSecureMessageTracker: MessageTimingTracker,
    private val preferences: Preferences
) : ViewModel(){
    private lateinit var splashScreenArgs: SplashScreenArgs
    private var started: Boolean = false

    private val state = SingleLiveEvent<SplashScreenViewState>()

    val uri: Uri get() = splashScreenArgs.secureReaderUri!!

    fun load(args: SplashScreenArgs, loadingView: LoadingView?): LiveData<SplashScreenViewState> {
        // Only the arguments of the first load are kept
        if(!::splashScreenArgs.isInitialized) {
            this.splashScreenArgs = args
        }

        loadingView?.let {
            // The loading view's flag replaces the ViewModel's own, so when the view reports it is
            // not loading, initialize() runs again even if this instance already started once.
            this.started = it.isLoading()
        }

        if(!this.started) {
            this.started = true
            initialize()
        }

        return this.state
    }

    fun handleAction(idle: Boolean) {
        // Requires load() first, otherwise the lateinit property throws
        // UninitializedPropertyAccessException.
        when(splashScreenArgs.action){
            SplashScreenAction.START -> openHome(idle)
            SplashScreenAction.SECURE_LINK -> resumeSecureLink(idle)
        }
    }

    fun dispatchStarted(container: LoadingView) {
        // Stores the started flag in the container so that a later load() with the same container
        // can read it back through isLoading().
        container.setLoading(started)
    }

    private fun initialize() {
        launch(UI) {
            when(splashScreenArgs.action){
                SplashScreenAction.START -> regularAppLaunch()
                SplashScreenAction.SECURE_LINK -> openSecureReaderLink()
            }
        }
    }

    suspend fun regularAppLaunch() {
        val setupState = refreshUserSettings()
        when (setupState) {
            // Ready and NoAccount both settle on Idle; only provisioning carries an account.
            AccountSetupChecker.SetupState.Ready -> postState(SplashScreenViewState.Idle)
            AccountSetupChecker.SetupState.NoAccount -> postState(SplashScreenViewState.Idle)
            is AccountSetupChecker.SetupState.NeedsProvisioning ->  postState(SplashScreenViewState.AccountReady(setupState.account))
        }
    }


    private fun openHome(idle: Boolean) {
        if (idle) {
            postState(SplashScreenViewState.Idle)
        } else {
            postState(SplashScreenViewState.Loading)
        }
    }

    suspend fun openSecureReaderLink() {
        val secureReaderUri = this.splashScreenArgs.secureReaderUri
        // A missing uri posts Loading, not an error.
        if (secureReaderUri == null) {
            postState(SplashScreenViewState.Loading)
            return
        }

        val setupState = refreshUserSettings()
        when (setupState) {
            AccountSetupChecker.SetupState.NoAccount -> postState(SplashScreenViewState.Error)
            is AccountSetupChecker.SetupState.NeedsProvisioning ->  postState(SplashScreenViewState.AccountReady(setupState.account))
            AccountSetupChecker.SetupState.Ready -> {
                locateSecureEmail(secureReaderUri)
            }
        }

    }

    private fun resumeSecureLink(idle: Boolean) {
        if (!idle) {
            postState(SplashScreenViewState.Loading)
        } else {
            launch(UI) {
                // Throws if a SECURE_LINK action arrived without a uri.
                this@SplashScreenViewModel.locateSecureEmail(splashScreenArgs.secureReaderUri!!)
            }
        }
    }

    suspend fun locateSecureEmail(secureReaderUri: Uri) {
        val link = SecureReaderLink.parser.parse(secureReaderUri.toString())
        // An unparseable link yields Credentials with no email or token.
        if (link == null) {
            postState(SplashScreenViewState.Credentials())
            return
        }

        viewSecureMessageTracker.startSetup(fromSecureReaderLink = true)

        val event = locateSecureEmail(link)
        when (event) {
            is SplashScreenEvent.MessageOpened -> postState(SplashScreenViewState.MessageReady(event.messageReference))
            is SplashScreenEvent.Credentials -> postState(SplashScreenViewState.Credentials(event.email, event.token))
            SplashScreenEvent.Dismissed -> postState(SplashScreenViewState.Logout)
            SplashScreenEvent.Started -> postState(SplashScreenViewState.Finished)
        }

    }

    /**
     * Runs off the main thread. A failed contract fetch returns Started without calling
     * onContractFetchDone, so the tracker timing is closed only on success.
     */
    suspend fun locateSecureEmail(link: SecureReaderLink): SplashScreenEvent {
        return bg {
            viewSecureMessageTracker.endSetup()

            viewSecureMessageTracker.onContractFetchStarted()
            val contractResult = contractFetcher.fetchContract(link)
            val contractSuccess = contractResult as? ContractResult.ContractSuccess
            if(contractSuccess == null) {
                return@bg SplashScreenEvent.Started
            }

            viewSecureMessageTracker.onContractFetchDone()

            val policyId = contractSuccess.contract.policyId
            val email = contractSuccess.contract.authorizedUser
            val account = findAccountByEmail(email)
            viewSecureMessageTracker.startMessageSearch()

            val message = account?.let { secureEmailFinder.findMessage(it, policyId) }
            viewSecureMessageTracker.endMessageSearch()

            val meta = contractSuccess.jsonMeta
            // Without jsonMeta, both credential fields are null. A message is also not found when
            // no account on this device is the authorized user.
            return@bg  if (message == null) {
                SplashScreenEvent.Credentials(meta?.subject, meta?.senderEmail)
            } else {
                SplashScreenEvent.MessageOpened(message)
            }

        }.await()
    }

    suspend fun refreshUserSettings(): AccountSetupChecker.SetupState {
        return bg {
            userSettingsRefresher.resolveSetupState()
        }.await()
    }

    private fun findAccountByEmail(email: String) : Account? {
        // null when no account on this device has this email.
        return preferences.accounts.firstOrNull { it.email == email}
    }


    private fun postState(state: SplashScreenViewState?) {
        // setValue must be called on the main thread; the bg results are awaited and posted back
        // from UI coroutines, or from handleAction on the caller's thread.
        this.state.setValue(state)
    }
}
