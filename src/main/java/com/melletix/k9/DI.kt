/*
 * Wraps Koin's standalone context: start loads the module list once and registers the Application
 * instance under two types, and both get overloads then resolve from that global context, so start
 * must run before any get.
 */
package com.melletix.k9

import android.app.Application
import android.content.Context
import org.koin.dsl.context.Parameters
import org.koin.dsl.context.emptyParameters
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

/**
 * The dependency container of the app: started once with the core's and the app's modules,
 * then asked for instances by type (and optionally by name).
 */
object DI {

    /** Loads the modules; the Application answers as Application and as Context. */
    @JvmStatic
    fun start(application: Application, modules: List<Module>) {
        StandAloneContext.startKoin(modules)
            .declare(application, listOf(Application::class, Context::class))
    }

    inline fun <reified T> get(name: String = "", noinline parameters: Parameters = emptyParameters()): T =
        StandAloneContext.koinContext.get(T::class.java, name, parameters)

    /**
     * The Class form serves Java callers such as K9.init, which cannot use the reified overload.
     */
    @JvmStatic
    fun <T> get(clazz: Class<T>): T = StandAloneContext.koinContext.get(clazz)
}
