/*
 * Small stand-in for the unserved Koin 0.9 library (architecture components part):
 * `viewModel { }` in a module declares a ViewModel definition; `by viewModel()` in an activity or
 * fragment gets that ViewModel through the lifecycle ViewModelProvider, so the same instance is
 * kept across configuration changes (rotation) and built by the container only the first time.
 */
package org.koin.android.architecture.ext

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.arch.lifecycle.ViewModelStoreOwner
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import org.koin.core.bean.BeanDefinition
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterHolder
import org.koin.dsl.context.Parameters
import org.koin.dsl.context.emptyParameters
import org.koin.standalone.StandAloneContext

/** Declares a ViewModel: a factory, as the ViewModelProvider itself keeps the instance. */
inline fun <reified T : ViewModel> Context.viewModel(name: String = "", noinline definition: (ParameterHolder) -> T): BeanDefinition<T> =
    provide(name, T::class.java, definition, false)

/**
 * The ViewModel [T] of this activity or fragment, looked up on first access; when the provider
 * has none yet, the container builds it with [parameters].
 */
inline fun <reified T : ViewModel> LifecycleOwner.viewModel(noinline parameters: Parameters = emptyParameters()): Lazy<T> =
    lazy { getViewModel(this, T::class.java, parameters) }

fun <T : ViewModel> getViewModel(owner: LifecycleOwner, clazz: Class<T>, parameters: Parameters): T {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            StandAloneContext.koinContext.get(modelClass, "", parameters)
    }
    val provider = when (owner) {
        is FragmentActivity -> ViewModelProviders.of(owner, factory)
        is Fragment -> ViewModelProviders.of(owner, factory)
        is ViewModelStoreOwner -> ViewModelProvider(owner, factory)
        else -> throw IllegalArgumentException("${owner.javaClass.name} keeps no ViewModels")
    }
    return provider.get(clazz)
}
