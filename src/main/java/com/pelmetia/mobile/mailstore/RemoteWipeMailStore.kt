/*
 * Keeps the sync backend's per-folder state in the account's local mail database: message uid
 * lists, each folder's visible limit, folder clearing and a remote wipe. Folders are matched by
 * server id, and messages are joined to folders by folder id. A remote wipe runs in a fixed order.
 * First a sticky MailWipeEvent is posted and the thread sleeps for one second. Then the
 * notification is shown, and last MessagingController performs the wipe.
 */
package com.pelmetia.mobile.mailstore

import android.os.SystemClock
import com.melletix.k9.Account
import com.melletix.k9.DI
import com.melletix.k9.backend.eas.SyncStateStore
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.mail.Flag
import com.melletix.k9.mail.Folder
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mailstore.LocalStoreProvider
import com.pelmetia.mobile.events.MailWipeEvent
import com.pelmetia.mobile.notification.RemoteWipeNotifier
import de.greenrobot.event.EventBus

class RemoteWipeMailStore @Throws(MessagingException::class) constructor(
        private val remoteWipeNotifier: RemoteWipeNotifier,
        private val account: Account) : SyncStateStore {

    private val storeManager: LocalStoreProvider = DI.get()
    private val localStore = storeManager.getLocalStore(account)
    private val database = localStore.database

    override fun getDownloadedMessages(folderServerId: String): List<String> {
    // Returns the uids of non-empty, non-deleted messages in the folder whose flags text contains
    // the partial-download flag name. If none match, the list is empty.
    return database.query("" +
            "SELECT m.uid " +
            "FROM messages m " +
            "JOIN folders f ON (f.id = m.folder_id) " +
            "WHERE m.empty = 0 AND m.deleted = 0 " +
            "AND f.server_id = ? " +
            "AND m.flags LIKE '%${Flag.X_DOWNLOADED_PARTIAL}%'",
            arrayOf(folderServerId),
            { cursor -> mutableListOf<String>().also {
        while (cursor.moveToNext()) {
            it.add(cursor.getString(0))
        }}})
    }

    override fun getNewMessages(folderServerId: String): List<String> {
        // Uses the same filter as getDownloadedMessages, narrowed to messages whose sender list
        // contains the activation sender address.
        return database.query("" +
                "SELECT m.uid " +
                "FROM messages m " +
                "JOIN folders f ON (f.id = m.folder_id) " +
                "WHERE m.empty = 0 AND m.deleted = 0 " +
                "AND f.server_id = ? " +
                "AND m.flags LIKE '%${Flag.X_DOWNLOADED_PARTIAL}%' " +
                "AND m.sender_list LIKE ?",
                arrayOf(folderServerId, "%noreply-activation@mailer.example%"),
                { cursor -> mutableListOf<String>().also {
                    while (cursor.moveToNext()) {
                        it.add(cursor.getString(0))
                    }}})
    }

    override fun getWindowSize(folderServerId: String): Int {
        return database.queryIntValue("folders", "visible_limit", "server_id = ?", folderServerId)
    }

    override fun setWindowSize(folderServerId: String, visibleLimit: Int) {
        database.updateColumn("folders", "visible_limit", visibleLimit, "server_id = ?", folderServerId)
    }

    override fun resetFolder(folderServerId: String) {
        val localFolder = localStore.getFolder(folderServerId)
        // The folder is opened read-write before its messages are cleared.
        localFolder.open(Folder.OPEN_MODE_RW)
        localFolder.clearAllMessages()
    }

    override fun remoteWipe() {
        postRemoteWipeEvent()
        // Blocks the calling thread for one second after the event is posted, before the
        // notification is shown and the wipe starts.
        SystemClock.sleep(1000)
        remoteWipeNotifier.showRemoteWipeNotification(account)
        DI.get<MessagingController>().performRemoteWipe(account)
    }

    private fun postRemoteWipeEvent() {
        // Posted as sticky, so subscribers that register after the post still receive the event.
        EventBus.getDefault().postSticky(MailWipeEvent())
    }

}
