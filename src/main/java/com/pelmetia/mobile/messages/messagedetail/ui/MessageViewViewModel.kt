/*
 * Coordinates policy actions for a message detail screen: revoking, re-enabling and updating a
 * message policy, then refreshing its contract. Each public method starts a coroutine on the UI
 * dispatcher, runs the service call inside bg on a background thread, and awaits it without
 * blocking the UI. Success is reported by posting an EventBus event, while any other result is
 * only logged through Timber. updatePolicy chains into refreshContract, so the contract is fetched
 * only after the policy rewrap succeeds.
 */
package com.pelmetia.mobile.messages.messagedetail.ui

import android.arch.lifecycle.ViewModel
import com.pelmetia.mobile.account.UserSettingsManager
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.api.acm.ContractResult
import com.pelmetia.mobile.api.acm.PolicyUpdater
import com.pelmetia.mobile.api.acm.RevokeRequester
import com.pelmetia.mobile.api.acm.RevokeResult
import com.pelmetia.mobile.api.acm.RewrapResult
import com.pelmetia.mobile.api.dto.PolicyBuilder
import com.pelmetia.mobile.api.dto.SecurityOptions
import com.pelmetia.mobile.events.ContractEvent
import com.pelmetia.mobile.events.NoticeEvent
import com.pelmetia.mobile.events.RevokeEvent
import de.greenrobot.event.EventBus
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class MessageViewViewModel : ViewModel(), KoinComponent {

    /**
     * Koin's inject() is lazy, so each service is resolved on first use inside a bg block, not
     * when the ViewModel is built.
     */
    private val policyRevoker : RevokeRequester by inject()
    private val policyUpdater : PolicyUpdater by inject()
    private val contractFetcher : ContractFetcher by inject()
    private val userSettingsManager : UserSettingsManager by inject()

    // File Picker Request
    val filePicker = FilePicker()

    fun revokeMessage(policyUuid: String) {
        launch(UI) {
            val task = bg {
                policyRevoker.revoke(policyUuid)
            }
            val result = task.await()

            // Any result other than RevokeSuccess, including errors, goes to the log branch, so no
            // RevokeEvent is posted and subscribers receive nothing.
            if (result is RevokeResult.RevokeSuccess) {
                // notify caller that revoke has succeeded and the contract needs to be refetched
                EventBus.getDefault().post(RevokeEvent(result.revokeResponse))
            }
            else {
                Timber.e("Revocation failed for $policyUuid ($result)")
            }
        }
    }

    fun enableMessage(policyUuid: String) {
        launch(UI) {
            // Update policy task
            val updatePolicyTask = bg {
                val policyEnabled = PolicyBuilder.buildPolicyStateEnabled()

                policyUpdater.updatePolicy(policyUuid, policyEnabled)
            }

            val result = updatePolicyTask.await()

            // The early return skips the NoticeEvent, so subscribers only hear about enables that
            // succeeded.
            if (result !is RewrapResult.RewrapSuccess) {
                Timber.e("Enabling message failed for $policyUuid ($result)")
                return@launch
            }

            EventBus.getDefault().post(NoticeEvent(policyUuid))
        }
    }

    fun updatePolicy(policyUuid: String, securityOptions: SecurityOptions, contractUrl: String) {
        launch(UI) {
            val updateTask = bg {

                val userPreferences = userSettingsManager.allowedFeatures
                // The restrictions combine the chosen security options with the features the user
                // settings allow.
                val finalRestrictions = securityOptions.build(userPreferences)

                    // Update Policy with all of the options we have.
                val policy = PolicyBuilder().addAuthorizations(finalRestrictions)
                    .setActiveEnd(securityOptions.expirationDate).build()

                policyUpdater.updatePolicy(policyUuid, policy)
            }

            // Now that the update has been completed, request a fresh contract
            val updateResult = updateTask.await()

            // Refreshing only after a successful rewrap keeps the fetched contract in step with
            // the updated policy.
            if (updateResult !is RewrapResult.RewrapSuccess) {
                Timber.e("Updating policy failed for $policyUuid ($updateResult)")
                return@launch
            }

            refreshContract(contractUrl, policyUuid)
        }
    }

    /**
     * Because it is suspend, it must be called from inside a coroutine, such as the launch block
     * in updatePolicy.
     */
    internal suspend fun refreshContract(contractUrl : String, policyUuid: String) {

        val refreshRequestTask = bg {
            contractFetcher.fetchContractByUrl(contractUrl)
        }

        val refreshRequestResult = refreshRequestTask.await()

        if (refreshRequestResult !is ContractResult.ContractSuccess) {
            Timber.e("Failed to refresh contract ($contractUrl)")
            return
        }

        // A sticky post keeps the latest ContractEvent, so subscribers that register later still
        // receive it.
        EventBus.getDefault().postSticky(ContractEvent(refreshRequestResult.contract, policyUuid))
    }

    override fun onCleared() {
        // Cancels any pending file picker request when the ViewModel is destroyed.
        filePicker.cancel()
    }

}
