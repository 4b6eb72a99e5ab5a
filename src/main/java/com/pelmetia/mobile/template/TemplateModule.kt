/*
 * Exposes an empty Koin module both as a top-level value and through TemplateModule.getModule.
 */
package com.pelmetia.mobile.template

import org.koin.dsl.module.applicationContext

/**
 * Nothing of this package is taken from Koin: its callers build TemplateLoader and
 * TemplateManager through their create methods, so the module declares no beans.
 */
val templateModule = applicationContext {
}

object TemplateModule {
    fun getModule() = templateModule
}
