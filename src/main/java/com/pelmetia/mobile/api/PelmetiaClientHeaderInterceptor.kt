/*
 * Adds an X-Pelmetia-Client header naming the platform and a three-part version to every outgoing
 * OkHttp request.
 */
package com.pelmetia.mobile.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds the Pelmetia client header
 */
class PelmetiaClientHeaderInterceptor : Interceptor {

    /**
     * Value sent in the X-Pelmetia-Client header.
     */
    private val clientHeaderValue = "android:${"3.0.4".substringBefore("-")}"

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
            .header("X-Pelmetia-Client", clientHeaderValue.toSemanticVersion())
            .build()
        return chain.proceed(newRequest)
    }

    private fun String.toSemanticVersion(): String {
        val parts = split(".")
        // With fewer than three dot-separated parts this throws IllegalArgumentException and the
        // request fails; for example, "android:3.0.4" splits into "android:3", "0" and "4" and
        // gives back "android:3.0.4", and any fourth part would be dropped.
        require(parts.size >= 3) { "$this is not convertible to semantic version" }
        return "${parts[0]}.${parts[1]}.${parts[2]}"
    }
}
