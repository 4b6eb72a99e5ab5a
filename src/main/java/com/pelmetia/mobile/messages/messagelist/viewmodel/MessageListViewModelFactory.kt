/*
 * Builds MessageListViewModel instances for the lifecycle ViewModelProvider, giving each the
 * folder repository manager that Koin injects into this factory.
 */
package com.pelmetia.mobile.messages.messagelist.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.melletix.k9.mailstore.FolderRepositoryManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class MessageListViewModelFactory : ViewModelProvider.Factory, KoinComponent {

    /**
     * Koin's inject delegate resolves this lazily, on first access, which happens during the first
     * create call.
     */
    private val folderRepositoryManager: FolderRepositoryManager by inject()

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MessageListViewModel(folderRepositoryManager) as T
    }
}
