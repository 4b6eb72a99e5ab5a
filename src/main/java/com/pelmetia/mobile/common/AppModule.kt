/*
 * Builds the Koin module: Clock and JsonMapper are shared beans, and a new OpenWithIntentBuilder
 * is created for each request.
 */
package com.pelmetia.mobile.common

import com.pelmetia.mobile.common.intent.OpenWithIntentBuilder
import org.koin.dsl.module.applicationContext

private val appModule = applicationContext {
    bean { Clock() }
    factory { OpenWithIntentBuilder(get()) }
    bean { JsonMapper() }
}

fun getAppModule() = appModule
