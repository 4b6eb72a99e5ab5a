/*
 * Creates one OkHttpClient the first time the object is accessed and, through @JvmStatic, exposes
 * it to Java as a static getter.
 */
package com.pelmetia.mobile

import com.pelmetia.mobile.common.HttpClientProvider
import okhttp3.OkHttpClient

/**
 * The process-wide base HTTP client. Callers add their own settings with newBuilder(), which
 * keeps this client's connection pool and dispatcher.
 */
object HttpClientHolder {
    @JvmStatic
    val client: OkHttpClient = HttpClientProvider.createClient()
}
