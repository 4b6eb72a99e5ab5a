/*
 * Entry screen that clears sticky events and may hand off to a database upgrade. Otherwise it asks
 * the view model to load from the intent arguments and any saved state, then routes on each view
 * state the view model emits. Inbox, message and secure-reader states navigate away and finish.
 * The provisioning state starts activation without finishing, error states show a dialog, and null
 * or any other state just finishes. Activity results go back to the view model as a success flag,
 * and the started flag survives recreation in a nested bundle that the view model fills through
 * SavedState.
 */
package com.pelmetia.mobile.splashscreen

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.melletix.k9.controller.MessageReference
import com.melletix.pelmetia.k9.R
import com.samskivert.mustache.Mustache
import com.pelmetia.mobile.common.ActivityNavigator
import com.pelmetia.mobile.common.activity.BaseActivity
import com.pelmetia.mobile.common.database.UpgradeDatabasesActivity
import com.pelmetia.mobile.common.fragments.MessageDialogFragment
import com.pelmetia.mobile.common.intent.OpenWithIntentBuilder
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.NeedsProvisioning
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.MessageNotFound
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.NoAccount
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.ContractFailed
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.Inbox
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.Unauthorized
import com.pelmetia.mobile.splashscreen.SplashScreenViewState.MessageReady
import com.melletix.k9.Account
import org.koin.android.architecture.ext.viewModel
import org.koin.android.ext.android.inject

class SplashScreenActivity : BaseActivity() {
    private val viewModel: SplashScreenViewModel by viewModel { emptyMap() }
    private val navigation: ActivityNavigator by inject()
    private val viewIntentCreator: OpenWithIntentBuilder by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored sticky events are cleared on every create, so subscribers registered afterwards
        // do not receive events posted before this screen.
        de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents()

        val upgrade = UpgradeDatabasesActivity.checkUpgrade(this, intent)
        // When checkUpgrade reports true, the screen finishes before any layout or view-model
        // work. The return keeps the rest of onCreate from running on a finishing activity.
        if (upgrade) {
            finish()
            return
        }

        setContentView(R.layout.pelmetia_splash_screen)
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom)

        val args = SplashScreenArgs.fromIntent(intent)
        // restore gives null on a fresh start or when the started flag was never written, so the
        // view model gets null rather than a default state.
        val savedState = SavedState.restore(savedInstanceState)

        // The observer is tied to this activity's lifecycle, and every emitted state goes through
        // StateObserver.
        viewModel.load(args, savedState).observe(this, StateObserver())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only "RESULT_OK or not" is passed on. The request code and data are ignored, so a
        // canceled result and any custom code both count as failure.
        viewModel.handleResult(resultCode == Activity.RESULT_OK)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val savedState = SavedState()
        // The view model fills the fresh SavedState through StartedState before it is written into
        // the bundle.
        viewModel.saveStarted(savedState)
        savedState.saveState(outState)
    }

    /**
     * Finish this activity and open the inbox.
     */
    private fun openInboxAndFinish() {
        navigation.openDefaultInbox(this)
        finish()
    }

    /**
     * Finish this activity and open the given message.
     */
    private fun openMessageAndFinish(messageReference: MessageReference) {
        navigation.openMessage(this, messageReference)
        finish()
    }

    private fun retryActivation(account: Account) {
        // The activity is not finished here, so it stays below the activation screen.
        navigation.retryActivation(this, account, false)
    }

    private fun showNotFoundDialog(subject: String, senderEmail: String) {
        val template = getString(R.string.dialog_message_not_found_message)
        val message = Mustache.compiler().compile(template)
            .execute(
                mapOf(
                    "subject" to subject,
                    "senderEmail" to senderEmail
                )
            )

        // All three dialogs use the same "dialog" fragment tag.
        MessageDialogFragment.newInstance(
            getString(R.string.dialog_message_not_found_title), message
        ).show(supportFragmentManager, "dialog")
    }

    private fun showUnauthorizedDialog() {
        MessageDialogFragment.newInstance(
            getString(R.string.dialog_unauthorized_title),
            getString(R.string.dialog_unauthorized_message)
        ).show(supportFragmentManager, "dialog")
    }

    private fun showPolicyFailureDialog() {
        MessageDialogFragment.newInstance(
            getString(R.string.dialog_fetch_policy_failure_title),
            getString(R.string.dialog_fetch_policy_failure_message)
        ).show(supportFragmentManager, "dialog")
    }

    fun openSecureReader() {
        // z=0 is appended to the view model's uri, so ".../path?a=1" becomes ".../path?a=1&z=0".
        val uri = viewModel.uri.buildUpon().appendQueryParameter("z", "0").build()
        val intent = viewIntentCreator.buildOpenIntent(uri)
        // When buildOpenIntent returns null, the user sees a toast and lands in the inbox instead.
        // The activity finishes on both branches.
        if (intent != null) {
            startActivity(intent)
            finish()
        } else {
            // when uri cannot be handled
            Toast.makeText(
                this, R.string.error_could_not_open_secure_reader, Toast.LENGTH_LONG
            ).show()

            openInboxAndFinish()
        }
    }

    /**
     * Public route to the same inbox path that the Inbox state takes.
     */
    fun navigateToInbox() {
        openInboxAndFinish()
    }

    /**
     * Holds only the started flag, which the view model reads and writes through the StartedState
     * interface.
     */
    class SavedState : StartedState {
        private var initStarted = false

        override fun setStarted(value: Boolean) {
            initStarted = value
        }

        override fun isStarted(): Boolean {
            return initStarted
        }

        /**
         * The flag is stored in a nested bundle under KEY_VIEWMODEL, which is where restore looks
         * for it.
         */
        fun saveState(outState: Bundle) {
            val state = Bundle()
            state.putBoolean(KEY_INIT_STARTED, isStarted())
            outState.putBundle(KEY_VIEWMODEL, state)
        }

        companion object {
            private const val KEY_VIEWMODEL = "pelmetia.ViewModel"
            private const val KEY_INIT_STARTED = "initStarted"
            fun restore(savedInstanceState: Bundle?): SavedState? {
                val startedState = savedInstanceState?.getBundle(KEY_VIEWMODEL)
                // Both the nested bundle and the key must be present, so a bundle without the flag
                // gives null rather than a false started state.
                if (startedState != null && startedState.containsKey(KEY_INIT_STARTED)) {
                    val savedState = SavedState()
                    savedState.setStarted(startedState.getBoolean(KEY_INIT_STARTED))
                    return savedState
                }
                return null
            }
        }
    }

    inner class StateObserver : Observer<SplashScreenViewState> {
        /**
         * Inbox, NoAccount, Unauthorized and ContractFailed are matched by equality, and the other
         * states by type. A null or unlisted state finishes the activity.
         */
        override fun onChanged(state: SplashScreenViewState?) {
            when (state) {
                Inbox -> openInboxAndFinish()
                // A user without an account is sent to the secure reader built from the view
                // model's uri.
                NoAccount -> openSecureReader()
                is NeedsProvisioning -> retryActivation(state.account)
                is MessageReady -> openMessageAndFinish(state.messageReference)
                Unauthorized -> showUnauthorizedDialog()
                is MessageNotFound -> showNotFoundDialog(state.subject ?: "", state.senderEmail ?: "")
                ContractFailed -> showPolicyFailureDialog()
                else -> finish()
            }
        }
    }
}
