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
    private val setupChecker: AccountSetupChecker,
    private val contractFetcher: ContractFetcher,
    private val secureEmailFinder: SecureMessageFinder,
    private val viewSecureMessageTracker: MessageTimingTracker,
    private val preferences: Preferences
) : ViewModel(){
    private lateinit var splashScreenArgs: SplashScreenArgs
    private var started: Boolean = false

    private val state = SingleLiveEvent<SplashScreenViewState>()

    val uri: Uri get() = splashScreenArgs.secureReaderUri!!

    fun load(args: SplashScreenArgs, startedState: StartedState?): LiveData<SplashScreenViewState> {
        // Only the arguments of the first load are kept
        if(!::splashScreenArgs.isInitialized) {
            this.splashScreenArgs = args
        }

        startedState?.let {
            // The saved started flag replaces the ViewModel's own, so when it says not started,
            // initialize() runs again even if this instance already started once.
            this.started = it.isStarted()
        }

        if(!this.started) {
            this.started = true
            initialize()
        }

        return this.state
    }

    fun handleResult(resultOk: Boolean) {
        // Requires load() first, otherwise the lateinit property throws
        // UninitializedPropertyAccessException.
        when(splashScreenArgs.action){
            SplashScreenAction.START -> openHome(resultOk)
            SplashScreenAction.SECURE_LINK -> resumeSecureLink(resultOk)
        }
    }

    fun saveStarted(container: StartedState) {
        // Stores the started flag in the container so that a later load() with the same container
        // can read it back through isStarted().
        container.setStarted(started)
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
        val setupState = resolveSetupState()
        when (setupState) {
            // Ready and NoAccount both settle on Inbox; only provisioning carries an account.
            AccountSetupChecker.SetupState.Ready -> postState(SplashScreenViewState.Inbox)
            AccountSetupChecker.SetupState.NoAccount -> postState(SplashScreenViewState.Inbox)
            is AccountSetupChecker.SetupState.NeedsProvisioning ->  postState(SplashScreenViewState.NeedsProvisioning(setupState.account))
        }
    }


    private fun openHome(resultOk: Boolean) {
        if (resultOk) {
            postState(SplashScreenViewState.Inbox)
        } else {
            postState(SplashScreenViewState.Close)
        }
    }

    suspend fun openSecureReaderLink() {
        val secureReaderUri = this.splashScreenArgs.secureReaderUri
        // A missing uri posts Close, not an error.
        if (secureReaderUri == null) {
            postState(SplashScreenViewState.Close)
            return
        }

        val setupState = resolveSetupState()
        when (setupState) {
            AccountSetupChecker.SetupState.NoAccount -> postState(SplashScreenViewState.NoAccount)
            is AccountSetupChecker.SetupState.NeedsProvisioning ->  postState(SplashScreenViewState.NeedsProvisioning(setupState.account))
            AccountSetupChecker.SetupState.Ready -> {
                locateSecureEmail(secureReaderUri)
            }
        }

    }

    private fun resumeSecureLink(resultOk: Boolean) {
        if (!resultOk) {
            postState(SplashScreenViewState.Close)
        } else {
            launch(UI) {
                // Throws if a SECURE_LINK action arrived without a uri.
                this@SplashScreenViewModel.locateSecureEmail(splashScreenArgs.secureReaderUri!!)
            }
        }
    }

    suspend fun locateSecureEmail(secureReaderUri: Uri) {
        val link = SecureReaderLink.parser.parse(secureReaderUri.toString())
        // An unparseable link yields MessageNotFound with no subject or sender.
        if (link == null) {
            postState(SplashScreenViewState.MessageNotFound())
            return
        }

        viewSecureMessageTracker.startSetup(fromSecureReaderLink = true)

        val event = locateSecureEmail(link)
        when (event) {
            is SplashScreenEvent.MessageFound -> postState(SplashScreenViewState.MessageReady(event.messageReference))
            is SplashScreenEvent.MessageNotFound -> postState(SplashScreenViewState.MessageNotFound(event.subject, event.senderEmail))
            SplashScreenEvent.Unauthorized -> postState(SplashScreenViewState.Unauthorized)
            SplashScreenEvent.ContractFailed -> postState(SplashScreenViewState.ContractFailed)
        }

    }

    /**
     * Runs off the main thread. A failed contract fetch returns ContractFailed without calling
     * onContractFetchDone, so the tracker timing is closed only on success.
     */
    suspend fun locateSecureEmail(link: SecureReaderLink): SplashScreenEvent {
        return bg {
            viewSecureMessageTracker.endSetup()

            viewSecureMessageTracker.onContractFetchStarted()
            val contractResult = contractFetcher.fetchContract(link)
            val contractSuccess = contractResult as? ContractResult.ContractSuccess
            if(contractSuccess == null) {
                return@bg SplashScreenEvent.ContractFailed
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
                SplashScreenEvent.MessageNotFound(meta?.subject, meta?.senderEmail)
            } else {
                SplashScreenEvent.MessageFound(message)
            }

        }.await()
    }

    suspend fun resolveSetupState(): AccountSetupChecker.SetupState {
        return bg {
            setupChecker.resolveSetupState()
        }.await()
    }

    private fun findAccountByEmail(email: String) : Account? {
        // null when no account on this device has this email.
        return preferences.accounts.firstOrNull { it.email == email}
    }


    private fun postState(state: SplashScreenViewState?) {
        // setValue must be called on the main thread; the bg results are awaited and posted back
        // from UI coroutines, or from handleResult on the caller's thread.
        this.state.setValue(state)
    }
}
