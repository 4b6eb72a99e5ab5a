/*
 * Builds the Koin module once, when the file loads, and getModule returns that same object on
 * every call.
 */
package com.pelmetia.mobile.controller

import org.koin.dsl.module.applicationContext

private val module =
    applicationContext {
        bean {
            // bean registers one shared instance, and its controller comes from the container.
            AccountSyncController(controller = get())
        }
    }

fun getModule() = module
