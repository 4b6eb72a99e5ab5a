/*
 * Registers with Koin the single shared instances that the EAS sync backend needs, with each
 * constructor argument resolved by type from the container. The token provider is also bound to
 * AuthTokenProvider, so requests for that interface get it. It is built with its own
 * AuthPreferences instead of one resolved from the container. BackendManager gets EasBackend as
 * its only backend.
 */
package com.pelmetia.mobile.backends

import com.melletix.k9.backend.BackendManager
import com.melletix.k9.mail.oauth.AuthTokenProvider
import com.melletix.k9.protocol.eas.PolicyManager
import com.pelmetia.mobile.auth.AuthPreferences
import org.koin.dsl.module.applicationContext

object BackendModule {
    fun getModule() = applicationContext {
        bean { DeviceIdStore.create(get()) }
        bean { SecurityLockEnablerFactory(get(), get()) }
        bean { GoogleAuthTokenProvider(get(), AuthPreferences(get())) }.bind(AuthTokenProvider::class)
        bean { PolicyManager(get(), get()) }
        bean { EasBackend(get(), get(), get(), get(), get(), get(), get(), get()) }
        bean { BackendManager(listOf(get<EasBackend>())) }
    }
}
