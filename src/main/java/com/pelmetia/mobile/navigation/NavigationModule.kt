/*
 * Registers AppNavigator in Koin as a bean bound to ActivityNavigator, with Preferences resolved
 * from the container.
 */
package com.pelmetia.mobile.navigation

import com.melletix.k9.Preferences
import com.pelmetia.mobile.common.ActivityNavigator
import org.koin.dsl.module.applicationContext

val module = applicationContext {
    bean { AppNavigator(get<Preferences>()) } bind ActivityNavigator::class
}

object NavigationModule {
    fun getModule() = module
}
