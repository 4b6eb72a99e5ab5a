/*
 * Small stand-in for the unserved Koin 0.9 library: the one global container and the call that
 * starts it.
 */
package org.koin.standalone

import org.koin.KoinContext
import org.koin.dsl.module.Module

object StandAloneContext {

    /** The global container every `get()`, `inject()` and `viewModel()` resolves from. */
    @JvmStatic
    val koinContext: KoinContext = KoinContext()

    /**
     * Starts the container with the definitions of [list] (in order; a later definition with the
     * same type and name replaces an earlier one). Whatever a previous start registered or created
     * is dropped first, so starting again (e.g. a new Application in a test) begins clean.
     * Definitions are built lazily, on first request.
     *
     * Returns the container so existing objects can be added to it. The mail core's DI facade
     * starts it like this (the Application answers both as Application and as Context):
     *
     * ```
     * StandAloneContext.startKoin(modules)
     *     .declare(application, listOf(Application::class, Context::class))
     * ```
     * and resolves with `StandAloneContext.koinContext.get(clazz)` (Java) or
     * `StandAloneContext.koinContext.get<T>(name, parameters)` (Kotlin, reified).
     */
    @JvmStatic
    fun startKoin(list: List<Module>): KoinContext {
        koinContext.clear()
        koinContext.loadModules(list)
        return koinContext
    }
}
