/*
 * Small stand-in for the unserved Koin 0.9 library: the module DSL receiver. `bean { }` declares a
 * singleton, `factory { }` a definition built anew on every request, both by the type the lambda
 * returns (or the explicit type argument) and optionally by name; `get()` inside a definition
 * resolves a dependency from the running container when the definition is built.
 */
package org.koin.dsl.context

import org.koin.core.bean.BeanDefinition
import org.koin.standalone.StandAloneContext

/**
 * Unlike Koin's Context, this one has no nested context() scopes and no getProperty().
 */
class Context {

    /** The definitions declared in this module, in declaration order. */
    val definitions: MutableList<BeanDefinition<*>> = mutableListOf()

    /** Declares a singleton: built on first request, then the same instance every time. */
    inline fun <reified T> bean(name: String = "", noinline definition: (ParameterHolder) -> T): BeanDefinition<T> =
        provide(name, T::class.java, definition, true)

    /** Declares a factory: a new instance on every request. */
    inline fun <reified T> factory(name: String = "", noinline definition: (ParameterHolder) -> T): BeanDefinition<T> =
        provide(name, T::class.java, definition, false)

    fun <T> provide(name: String, clazz: Class<*>, definition: (ParameterHolder) -> T, isSingleton: Boolean): BeanDefinition<T> {
        val bean = BeanDefinition(name, clazz, definition, isSingleton)
        definitions.add(bean)
        return bean
    }

    /** Resolves a dependency by type, or by [name] when given, from the running container. */
    inline fun <reified T> get(name: String = "", noinline parameters: Parameters = emptyParameters()): T =
        StandAloneContext.koinContext.get(T::class.java, name, parameters)
}
