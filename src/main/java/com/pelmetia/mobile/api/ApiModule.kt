package com.pelmetia.mobile.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.melletix.k9.m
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
            httpClient = get(name = "retrofit"),
            converterFactory = get(),
        )
    }

    bean {
        AcmServiceProvider(
            httpClient = get(name = "retrofit"),
            converterFactory = get(),
        )
    }

    // Declared as Converter.Factory so lookups by that type resolve to this Jackson factory built
    // on the shared ObjectMapper.
    bean<Converter.Factory> {
        JacksonConverterFactory.create(
            get<ObjectMapper>(),
        )
    }

    // Unknown JSON properties are ignored so responses with extra fields still parse, and null
    // properties are left out of serialized request bodies.
    bean {
        ObjectMapper()
            .configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false,
            ).setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    // OkHttp client used by the Retrofit services above
    bean(name = "retrofit") {
        // newBuilder() keeps the shared client's connection pool and dispatcher, but the
        // interceptors are added only to this copy. Application interceptors run in the order
        // added for requests and in reverse for responses. The bean name must match the "retrofit"
        // lookups above.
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
            account = get<m>(),
            userSettings = get<UserSettingsManager>(),
        )
    }

    bean {
        ErrorResponseDecoder(
            jsonMapper = get<JsonMapper>(),
        )
    }

    bean {
        ContractFetcher(
            acm = get<AcmServiceProvider>(),
            contractKeyResolver = get<ContractKeyResolver>(),
            authHeaderProvider = get<AuthHeaderProvider>(),
            cksErrorReader = get<CksErrorReader>(),
            errorResponseDecoder = get<ErrorResponseDecoder>(),
            pendingContract = get<PendingContract>(),
        )
    }

    bean {
        ContractKeyResolver.create()
    }

    bean {
        CksErrorReader.create()
    }

    // A bean is a singleton, so ContractFetcher and any other consumer get the same
    // PendingContract instance.
    bean {
        PendingContract()
    }

    bean {
        RevokeRequester(
            acm = get<AcmServiceProvider>(),
            authHeaderProvider = get<AuthHeaderProvider>(),
        )
    }

    bean {
        PolicyUpdater(
            acm = get<AcmServiceProvider>(),
            authHeaderProvider = get<AuthHeaderProvider>(),
        )
    }

    bean {
        ContractAccessChecker(
            configManager = get<ClientConfigManager>(),
        )
    }
}

/**
 * Exposes the private module for registration with Koin.
 */
fun getModule() = module
