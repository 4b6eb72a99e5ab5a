package com.pelmetia.mobile.setup

import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import com.pelmetia.mobile.setup.imap.discover.ProviderDiscovery2
import org.koin.dsl.module.applicationContext

fun getModule() = applicationContext {
    // factory means each injection builds a new ProviderDiscovery2 around the
    // AccountsServiceProvider from the container.
    factory { ProviderDiscovery2(get<AccountsServiceProvider>()) }
}
