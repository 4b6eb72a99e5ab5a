package com.pelmetia.mobile.secure

import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference
import com.melletix.k9.mail.MessagingException
import com.pelmetia.mobile.controller.AccountSyncController

class SecureMessageFinder(
        private val accountSyncController: AccountSyncController
){
    /**
     * Returning the reference of the local message for the provided account and policy.
     * It attempts to resolve the message from current content, and on failure, it
     * attempts to trigger a blocking sync on inbox, and consecutively checking on-demand
     * for new secure policy.
     *
     * @param account Account to search.
     * @param policyUuid UUID of the policy of the message.
     *
     * @return message reference or null if unable to find the message for account.
     */
    @Throws(MessagingException::class, InterruptedException::class)
    fun findMessage(account: Account,
                    policyUuid:String):MessageReference? {
        var messageReference = accountSyncController.findPolicyMessage(account, policyUuid)
        // On a miss, the inbox is synced once, blocking the calling thread, and the lookup is
        // retried. A second miss returns null. The sync may throw MessagingException or
        // InterruptedException.
        if (messageReference == null) {
            // sync the mailbox
            accountSyncController.syncInboxBlocking(account)

            messageReference = accountSyncController.findPolicyMessage(account, policyUuid)
        }

        return messageReference
    }

}
