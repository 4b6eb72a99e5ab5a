/*
 * Reads the security flags of one message from an account's local mail database, finding the
 * message by folder server id and message uid. The store and database are resolved once, when the
 * object is constructed.
 */
package com.pelmetia.mobile.mailstore

import com.melletix.k9.Account
import com.melletix.k9.DI
import com.melletix.k9.mailstore.LocalStoreProvider

class MessageSecurityStore(account: Account) {

    private val storeManager: LocalStoreProvider = DI.get()
    private val localStore = storeManager.getLocalStore(account)
    private val database = localStore.database

    fun getSecurityInfo(folderServerId: String, messageServerId: String): SecureMessageInfo {
        // Only the first matching row is used. Columns are read by position, so the SELECT order
        // must match the indexes below. If no row is found, IllegalStateException is thrown.
        return database.query("" +
                "SELECT m.tdf_secure_message, m.contains_secure_messages, m.policy_uuid " +
                "FROM messages m " +
                "LEFT JOIN folders f ON (m.folder_id = f.id) " +
                "WHERE f.server_id = ? AND m.uid = ?",
                arrayOf(folderServerId, messageServerId),
                { cursor ->
                    if (cursor.moveToFirst()) {
                        val isSecureMessage = cursor.getInt(0) == 1
                        val containsSecureMessages = cursor.getInt(1) == 1
                        val policy = if (cursor.isNull(2)) null else cursor.getString(2)

                        SecureMessageInfo(isSecureMessage, containsSecureMessages, policy)

                    } else throw IllegalStateException("Message not found")
                })
    }
}
