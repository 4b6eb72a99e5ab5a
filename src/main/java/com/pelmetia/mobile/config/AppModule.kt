/*
 * Declares a Koin module with one ClientConfigManager bean, exposed through AppModule.getModule().
 */
package com.pelmetia.mobile.config

import com.pelmetia.mobile.config.account.ClientConfigManager
import org.koin.dsl.module.applicationContext

val appModule = applicationContext {
    bean {
        // Koin resolves each get() from the parameter type expected at that position.
        ClientConfigManager(get(), ClientConfigManager.getPreferences(get()), get())
    }
}

object AppModule {
    fun getModule() = appModule
}
