/*
 * Binds the Preferences interface to a single PreferencesImpl built from the Koin-provided
 * Context, exposed through getModule.
 */
package com.pelmetia.mobile.preferences

import android.content.Context
import com.melletix.k9.preferences.Preferences
import org.koin.dsl.module.applicationContext

val preferencesModule = applicationContext {
    bean<Preferences> { PreferencesImpl(get<Context>()) }
}

object PreferencesModule {
    fun getModule() = preferencesModule
}
