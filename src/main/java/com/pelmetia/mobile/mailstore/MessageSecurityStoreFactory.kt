/*
 * Returns a new MessageSecurityStore for the given account on every call.
 */
package com.pelmetia.mobile.mailstore

import com.melletix.k9.Account

class MessageSecurityStoreFactory {
    fun createSecurityStore(account: Account): MessageSecurityStore {
        return MessageSecurityStore(account)
    }
}
