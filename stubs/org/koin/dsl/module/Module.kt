/*
 * Small stand-in for the unserved Koin 0.9 library: a module is a function building its DSL
 * context; `applicationContext { }` writes one. The container calls it when it is started.
 */
package org.koin.dsl.module

import org.koin.dsl.context.Context

typealias Module = () -> Context

/** Writes a module: [init] declares its definitions on a fresh [Context] each time it is loaded. */
fun applicationContext(init: Context.() -> Unit): Module = { Context().apply(init) }
