/*
 * Defines one Koin bean that builds a MessageSecurityStoreFactory and exposes that module through
 * getModule.
 */
package com.pelmetia.mobile.mailstore

import org.koin.dsl.module.applicationContext

private val module = applicationContext {
    bean { MessageSecurityStoreFactory() }
}

fun getModule() = module
