/*
 * Registers one shared ProviderFetcher in Koin. It is built around what ProviderFetcher.withCache
 * returns for two dependencies: one found by type and one found by name.
 */
package com.pelmetia.mobile.config.mailprovider

import org.koin.dsl.module.applicationContext

fun getModule() =
    applicationContext {
        bean {
            // The second dependency is resolved by the name "base", not by type.
            ProviderFetcher(ProviderFetcher.withCache(
                get(),
                get("base")
            ))
        }
    }
