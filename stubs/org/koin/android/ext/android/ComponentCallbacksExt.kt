/*
 * Small stand-in for the unserved Koin 0.9 library (Android part): lets an Activity, Service,
 * Application (any ComponentCallbacks) inject dependencies lazily from the global container with
 * `by inject()`.
 */
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.dsl.context.Parameters
import org.koin.dsl.context.emptyParameters
import org.koin.standalone.StandAloneContext

/** Resolves [T] (by [name] when given) from the global container on first access. */
inline fun <reified T> ComponentCallbacks.inject(name: String = "", noinline parameters: Parameters = emptyParameters()): Lazy<T> =
    lazy { StandAloneContext.koinContext.get(T::class.java, name, parameters) }
