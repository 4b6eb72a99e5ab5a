/*
 * Builds a Koin module whose view model factory makes a SplashScreenViewModel from five
 * dependencies that Koin resolves by type, and hands the module out through getModule.
 */
package com.pelmetia.mobile.splashscreen

import org.koin.android.architecture.ext.viewModel
import org.koin.dsl.module.Module
import org.koin.dsl.module.applicationContext

private val module: Module = applicationContext {
    // Koin resolves each get() by type, so all five dependencies must be registered.
    viewModel<SplashScreenViewModel> { SplashScreenViewModel(get(),get(),get(),get(),get()) }

}

fun getModule() = module
