/*
 * Declares the Koin dependency graph for the API layer: Retrofit service providers, the JSON
 * conversion setup, the OkHttp client with its interceptors, and the contract helpers built on top
 * of them. Resolution runs from the service providers down to the named "retrofit" OkHttp client
 * and the Jackson converter factory, which wraps the shared ObjectMapper. Each bean is built on
 * first request and then reused, so every consumer of AcmServiceProvider or AuthHeaderProvider
 * gets the same instance. The module is reached only through ApiModule.getModule().
 */
package com.pelmetia.mobile.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.melletix.k9.Preferences
import com.pelmetia.mobile.HttpClientHolder
import com.pelmetia.mobile.account.UserSettingsManager
import com.pelmetia.mobile.api.accounts.AccountsServiceProvider
import com.pelmetia.mobile.api.acm.AcmServiceProvider
import com.pelmetia.mobile.api.acm.ContractAccessChecker
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.api.acm.ErrorResponseDecoder
import com.pelmetia.mobile.api.acm.PolicyUpdater
import com.pelmetia.mobile.api.acm.RevokeRequester
import com.pelmetia.mobile.api.contract.CksErrorReader
import com.pelmetia.mobile.api.contract.ContractKeyResolver
import com.pelmetia.mobile.api.contract.PendingContract
import com.pelmetia.mobile.common.JsonMapper
import com.pelmetia.mobile.config.account.ClientConfigManager
import org.koin.dsl.module.applicationContext
import retrofit2.Converter
import retrofit2.converter.jackson.JacksonConverterFactory

private val module = applicationContext {
    bean {
        AccountsServiceProvider(
            okHttpClient = get(name = "retrofit"),
            jsonConverterFactory = get(),
        )
    }

    bean {
        AcmServiceProvider(
            okHttpClient = get(name = "retrofit"),
            jsonConverterFactory = get(),
        )
    }

    // Typed as Converter.Factory so that the providers' untyped get() for jsonConverterFactory
    // resolves to this bean.
    bean<Converter.Factory> {
        JacksonConverterFactory.create(
            get<ObjectMapper>(),
        )
    }

    // Unknown JSON fields are ignored instead of failing deserialization, and null properties are
    // left out of serialized bodies.
    bean {
        ObjectMapper()
            .configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false,
            ).setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    // OkHttp client used by the Retrofit services above
    bean(name = "retrofit") {
        // newBuilder keeps the shared client's connection pool and settings while adding
        // interceptors. OkHttp runs application interceptors in the order they are added, so the
        // public key interceptor sees each request first and the client header interceptor sees it
        // last.
        HttpClientHolder.client
            .newBuilder()
            .addInterceptor(get<SetPublicKeyInterceptor>())
            .addInterceptor(get<ErrorLoggingInterceptor>())
            .addInterceptor(get<PelmetiaClientHeaderInterceptor>())
            .build()
    }

    bean {
        SetPublicKeyInterceptor.create()
    }

    bean {
        ErrorLoggingInterceptor()
    }

    bean {
        PelmetiaClientHeaderInterceptor()
    }

    bean {
        AuthHeaderProvider(
            preferences = get<Preferences>(),
            userSettingsManager = get<UserSettingsManager>(),
        )
    }

    bean {
        ErrorResponseDecoder(
            jsonHelper = get<JsonMapper>(),
        )
    }

    bean {
        ContractFetcher(
            acmServiceProvider = get<AcmServiceProvider>(),
            keyConverter = get<ContractKeyResolver>(),
            authorizationHeaderProvider = get<AuthHeaderProvider>(),
            cksErrorChecker = get<CksErrorReader>(),
            errorResponseDecoder = get<ErrorResponseDecoder>(),
            contractCache = get<PendingContract>(),
        )
    }

    bean {
        ContractKeyResolver.create()
    }

    bean {
        CksErrorReader.create()
    }

    // ContractFetcher receives this single PendingContract as its contractCache, so whatever it
    // stores there persists across calls.
    bean {
        PendingContract()
    }

    bean {
        RevokeRequester(
            acmServiceProvider = get<AcmServiceProvider>(),
            authorizationHeaderProvider = get<AuthHeaderProvider>(),
        )
    }

    bean {
        PolicyUpdater(
            acmServiceProvider = get<AcmServiceProvider>(),
            authorizationHeaderProvider = get<AuthHeaderProvider>(),
        )
    }

    bean {
        ContractAccessChecker(
            configManager = get<ClientConfigManager>(),
        )
    }
}

object ApiModule { fun getModule() = module }
