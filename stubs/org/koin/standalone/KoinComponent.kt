/*
 * Small stand-in for the unserved Koin 0.9 library: a class marked KoinComponent can have its
 * dependencies injected lazily from the global container with `by inject()`.
 */
package org.koin.standalone

import org.koin.dsl.context.Parameters
import org.koin.dsl.context.emptyParameters

interface KoinComponent

/** Resolves [T] (by [name] when given) from the global container on first access. */
inline fun <reified T> KoinComponent.inject(name: String = "", noinline parameters: Parameters = emptyParameters()): Lazy<T> =
    lazy { StandAloneContext.koinContext.get(T::class.java, name, parameters) }
