package com.pelmetia.mobile.setup

import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import com.pelmetia.mobile.setup.imap.discover.ProviderNameResolver
import org.koin.dsl.module.applicationContext

fun getModule() = applicationContext {
    // factory means each injection builds a new ProviderNameResolver around the
    // AccountsServiceProvider from the container.
    factory { ProviderNameResolver(get<AccountsServiceProvider>()) }
}
