/*
 * Maps a folder to the name shown to the user, taking localized resource strings for the inbox and
 * outbox types.
 */
package com.pelmetia.mobile.messages.messagelist.foldername

import android.content.res.Resources

import com.melletix.k9.mailstore.Folder
import com.melletix.k9.mailstore.FolderType
import com.melletix.pelmetia.k9.R

class FolderNameResolver(private val resources: Resources) {

    fun getDisplayName(folder: Folder): String {
        // The choice rests on the type alone, so any other type shows the folder's stored name as
        // it is.
        return when (folder.type) {
            FolderType.INBOX -> resources.getString(R.string.special_mailbox_name_inbox)
            FolderType.OUTBOX -> resources.getString(R.string.special_mailbox_name_outbox)
            else -> folder.name
        }
    }
}
