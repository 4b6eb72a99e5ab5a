/*
 * Koin module providing the Context's Resources as one shared bean.
 */
package com.pelmetia.mobile.resources

import android.content.Context
import org.koin.dsl.module.applicationContext

fun getResourcesModule() = applicationContext {
    bean { get<Context>().resources }
}
