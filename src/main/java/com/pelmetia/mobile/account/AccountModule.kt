/*
 * Declares a Koin module for the account package, where each get() fills a constructor argument
 * from another definition in the container.
 */
package com.pelmetia.mobile.account

import com.melletix.k9.components.ContextComponent
import org.koin.dsl.module.applicationContext

val module = applicationContext {
    bean { PelmetiaSettingsRepository(get()) }
    bean { UserSettingsManager.getInstance() }
    bean { AccountSetupChecker(get(), get(), get(), get(), get()) }
    // Unlike the bean definitions above, factory builds a new instance on every lookup.
    factory { EasRetryTrackerProvider(get()) }
    factory { AccountSettingsSyncer(get(), get()) }
    factory { AccountRemover(get(), get(), get()) }
    factory { ContextComponent(get()) }
}

/**
 * Java-style access to this package's module, as AppModules calls it.
 */
object AccountModule {
    @JvmStatic
    fun getModule() = module
}
