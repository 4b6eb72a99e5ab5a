package com.pelmetia.mobile.controller

import android.database.sqlite.SQLiteDatabase
import com.melletix.k9.Account
import com.melletix.k9.controller.MessageReference
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.controller.MessagingListener
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mailstore.LockableDatabase
import com.melletix.k9.mailstore.LocalStoreProvider
import org.koin.KoinContext
import org.koin.standalone.StandAloneContext
import java.util.concurrent.CountDownLatch

/**
 * This class wraps folder synchronization with blocking variants and looks up messages by policy.
 */
class AccountSyncController(
    private val controller: MessagingController
) {

    /**
     * This method starts synchronizing the folder without waiting for it.
     */
    fun syncFolder(account: Account, folderServerId: String) {
        // No listener is passed, so this call reports neither success nor failure.
        controller.synchronizeMailbox(account, folderServerId, null, null)
    }

    /**
     * This method synchronizes the folder.
     * This method waits until the listener reports that the sync finished or failed.
     */
    fun syncFolderBlocking(account: Account, folderServerId: String) {
        // The count is one, so the first callback, success or failure, releases the wait. A later
        // countDown at zero has no effect.
        val latch = CountDownLatch(1)

        controller.synchronizeMailbox(account, folderServerId, FolderSyncListener(latch), null)

        // Block until the listener counts down the latch
        latch.await()
    }

    /**
     * This method synchronizes the account's inbox folder.
     * This method waits until the listener reports that the sync finished or failed.
     */
    @Throws(InterruptedException::class)
    fun syncInboxBlocking(account: Account) {
        val latch = CountDownLatch(1)

        controller.synchronizeMailbox(account, account.inboxFolder, AccountSyncListener(latch), null)

        // Block until the listener counts down the latch
        latch.await()
    }

    /**
     * This method looks for the first non-deleted message with a matching policy uuid.
     */
    @Throws(MessagingException::class)
    fun findPolicyMessage(account: Account, policyUuid: String): MessageReference? {
        // The provider is taken from the global Koin context rather than from the constructor.
        val localStoreProvider = (StandAloneContext.koinContext as KoinContext).get<LocalStoreProvider>()
        // A null result means no row matched.
        return localStoreProvider.getLocalStore(account).database.execute(false, PolicyMessageQuery(policyUuid, account))
    }

    private class PolicyMessageQuery(
        private val policyUuid: String,
        private val account: Account
    ) : LockableDatabase.DbCallback<MessageReference?> {
        override fun doDbWork(db: SQLiteDatabase): MessageReference? {
            // Rows marked deleted or empty are skipped. The uuid is bound as a parameter. With
            // LIMIT 1 and no ORDER BY, SQLite picks the row when several match.
            return db.rawQuery(
                "SELECT messages.uid, folders.server_id FROM messages " +
                    "JOIN folders ON (messages.folder_id = folders.id) " +
                    "WHERE deleted = 0 AND empty = 0 AND messages.policy_uuid = ? " + "LIMIT 1",
                arrayOf(policyUuid)
            ).use {
                // use closes the cursor on both return paths.
                if (it.moveToFirst()) {
                    val uid = it.getString(0)
                    val serverId = it.getString(1)
                    return@use MessageReference(account.uuid, serverId, uid, null)
                }
                return@use null
            }
        }
    }

    // Either callback releases the waiting caller
    private class FolderSyncListener(private val latch: CountDownLatch) : MessagingListener() {
        override fun synchronizeMailboxFailed(account: Account, folder: String, message: String) {
            latch.countDown()
        }

        override fun synchronizeMailboxFinished(account: Account, folder: String, completed: Int, total: Int) {
            latch.countDown()
        }
    }

    // Either callback releases the waiting caller
    private class AccountSyncListener(private val latch: CountDownLatch) : MessagingListener() {
        override fun synchronizeMailboxFailed(account: Account, folder: String, message: String) {
            latch.countDown()
        }

        override fun synchronizeMailboxFinished(account: Account, folder: String, completed: Int, total: Int) {
            latch.countDown()
        }
    }
}
