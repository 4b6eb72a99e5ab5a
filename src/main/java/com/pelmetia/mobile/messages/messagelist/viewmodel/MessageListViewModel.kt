package com.pelmetia.mobile.messages.messagelist.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.MutableLiveData

import com.melletix.k9.Account
import com.melletix.k9.mailstore.Folder
import com.melletix.k9.mailstore.FolderRepositoryManager

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.jetbrains.anko.coroutines.experimental.bg

class MessageListViewModel(private val folderRepositoryManager: FolderRepositoryManager) : ViewModel() {

    private var account: Account? = null
    private val folders = MutableLiveData<List<Folder>>()

    fun observeFolders(account: Account): LiveData<List<Folder>> {
        // Loads on first observation or when a different account is passed; otherwise the existing
        // LiveData is returned without reloading.
        if (folders.value == null || this.account != account) {
            this.account = account
            loadFolders(account)
        }

        return folders
    }

    /** Reads the folders again, as a mail check may have brought new ones from the server. */
    fun refreshFolders() {
        account?.let { loadFolders(it) }
    }

    // Reads the folders on a background thread and publishes them from the UI thread
    private fun loadFolders(account: Account) {
        launch(UI) {
            // The repository query runs on a background thread; the UI coroutine suspends on
            // await, then publishes on the UI thread.
            val folderList = bg {
                folderRepositoryManager.getFolderRepository(account).getFolders()
            }.await()

            // A slower load for an account no longer shown is dropped.
            if (account == this@MessageListViewModel.account) folders.value = folderList
        }
    }
}
