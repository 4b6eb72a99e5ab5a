/*
 * Declares a Koin module for the analytics classes, in which each get() resolves a constructor
 * argument from other registered definitions. getAnalyticsModule returns the same module instance
 * on every call.
 */
package com.pelmetia.mobile.analytics

import com.pelmetia.mobile.analytics.events.MessageOpenedTransitionEvent
import com.pelmetia.mobile.analytics.events.MessageTimingTracker
import org.koin.dsl.module.applicationContext

private val analyticsModule = applicationContext {
    // bean gives one shared instance, while factory builds a new one on each request.
    bean { MessageTimingTracker(get()) }
    factory { MessageOpenedTransitionEvent(get()) }
    bean { AnalyticsInitializer(get(), get(), get()) }
}

fun getAnalyticsModule() = analyticsModule
