/*
 * Koin module building one shared RootChecker from the injected Context.
 */
package com.pelmetia.mobile.rootcheck

import org.koin.dsl.module.applicationContext

fun getRootCheckModule() = applicationContext {
    bean { RootChecker(get()) }
}
