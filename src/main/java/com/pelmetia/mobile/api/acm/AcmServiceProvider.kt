/*
 * Lazily builds one Retrofit AcmService against the current environment's ACM URL and caches it,
 * using the injected OkHttp client and JSON converter. getService and clearService both lock on
 * the provider, so a reset makes the next getService rebuild against whatever environment is
 * configured at that moment. Unlike the accounts provider, it returns the Retrofit proxy directly
 * with no wrapper.
 */
package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.EnvironmentConfig
import okhttp3.OkHttpClient
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Provides the AcmService injectable
 */
class AcmServiceProvider(
    private val okHttpClient: OkHttpClient,
    private val jsonConverterFactory: Converter.Factory) {

    companion object : KoinComponent {

        /**
         * Injected lazily from Koin; resetInstance clears the provider instance registered there.
         */
        private val acmServiceProvider: AcmServiceProvider by inject()

        @JvmStatic
        fun resetInstance() = acmServiceProvider.clearService()
    }

    private var cachedService: AcmService? = null

    fun getService(): AcmService {

        return synchronized(this) {
            cachedService ?: createService()
                .also { cachedService = it }
        }
    }

    fun clearService() {

        synchronized(this) {
            cachedService = null
        }
    }


    private fun createService(): AcmService {

        val environment = EnvironmentConfig.getEnvironment()
        val config = environment.getConfig()

        val baseUrl = config.acmUrl

        val retrofit: Retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(jsonConverterFactory)
            .baseUrl(baseUrl)
            .build()

        return retrofit.create(AcmService::class.java)
    }
}
