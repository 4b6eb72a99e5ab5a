/*
 * Registers PermissionHelper as a Koin singleton built from the Context that Koin resolves.
 */
package com.pelmetia.mobile.permission

import android.content.Context
import org.koin.dsl.module.applicationContext

val permissionModule = applicationContext {
    bean { PermissionHelper(get<Context>()) }
}

object PermissionModule {
    fun getModule() = permissionModule
}
