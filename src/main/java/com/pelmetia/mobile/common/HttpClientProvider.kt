/*
 * Builds a new OkHttpClient with default settings on every createClient call.
 */
package com.pelmetia.mobile.common

import okhttp3.OkHttpClient

object HttpClientProvider {
    fun createClient(): OkHttpClient =
            OkHttpClient.Builder()
                .build()
}
