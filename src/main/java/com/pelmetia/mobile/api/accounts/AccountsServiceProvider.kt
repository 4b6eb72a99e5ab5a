/*
 * Builds and caches one AccountsServiceClient for the current environment's accounts URL, reusing
 * the injected OkHttp client and JSON converter. getService creates the client on first use and
 * returns the cached one afterwards. clearService drops it, so the next getService rebuilds
 * against whatever environment is configured then. Both methods lock on the provider instance.
 */
package com.pelmetia.mobile.api.accounts

import com.pelmetia.mobile.EnvironmentConfig
import okhttp3.OkHttpClient
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Provides the AccountsService injectable
 */
class AccountsServiceProvider(
    private val okHttpClient: OkHttpClient,
    private val jsonConverterFactory: Converter.Factory) {

    companion object : KoinComponent {

        /**
         * Resolved lazily from Koin on first use of resetInstance.
         */
        private val accountsServiceProvider: AccountsServiceProvider by inject()

        @JvmStatic
        fun resetInstance() = accountsServiceProvider.clearService()
    }

    private var cachedService: AccountsServiceClient? = null

    fun getService(): AccountsServiceClient {

        return synchronized(this) {
            // The null check and the assignment share one lock, so concurrent first calls build
            // only one client.
            cachedService ?: createService()
                .also { cachedService = it }
        }
    }

    fun clearService() {

        synchronized(this) {
            cachedService = null
        }
    }

    private fun createService(): AccountsServiceClient {

        val environment = EnvironmentConfig.getEnvironment()
        val config = environment.getConfig()

        val baseUrl = config.accountsUrl

        val retrofit: Retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(jsonConverterFactory)
            .baseUrl(baseUrl)
            .build()

        val service = retrofit.create(AccountsService::class.java)

        return AccountsServiceClient(baseUrl, service)
    }
}
