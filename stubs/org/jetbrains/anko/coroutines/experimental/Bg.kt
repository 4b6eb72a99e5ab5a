/*
 * Small stand-in for the unserved Anko library (coroutines part): `bg { }` runs a block on a
 * background thread pool and gives its result (or its exception) back through a Deferred, to be
 * awaited e.g. from `launch(UI)`.
 */
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

/** The background pool: two threads per processor, as blocking work (I/O, waits) runs on it. */
private val POOL = newFixedThreadPoolContext(2 * Runtime.getRuntime().availableProcessors(), "bg")

/** Runs [block] on the background pool; `await()` returns its result or rethrows its exception. */
fun <T> bg(block: () -> T): Deferred<T> = async(POOL) { block() }
