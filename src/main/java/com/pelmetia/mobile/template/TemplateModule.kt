package com.pelmetia.mobile.template

import org.koin.dsl.module.applicationContext

/**
 * Template loading and the stored invitation template, for consumers that take them from the
 * container. Each factory builds a fresh instance from the application context.
 */
private val templateModule = applicationContext {
    factory { TemplateLoader.create(get()) }
    factory { TemplateManager.create(get()) }
}

object TemplateModule {
    @JvmStatic
    fun getModule() = templateModule
}
