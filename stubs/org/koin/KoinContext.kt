/*
 * Small stand-in for the unserved Koin 0.9 library: the dependency container. It holds the
 * definitions loaded from modules (and instances declared directly) and resolves them by type —
 * the declared type plus any bound types — or by name. A bean is created once and then shared, a
 * factory is created anew on each request. A request nothing matches, several definitions match
 * equally, or a definition that needs itself fails with a clear exception.
 */
package org.koin

import org.koin.core.bean.BeanDefinition
import org.koin.dsl.context.ParameterHolder
import org.koin.dsl.context.Parameters
import org.koin.dsl.context.emptyParameters
import org.koin.dsl.module.Module
import kotlin.reflect.KClass

class KoinContext {

    private val definitions = mutableListOf<BeanDefinition<*>>()
    private val instances = HashMap<BeanDefinition<*>, Any?>()
    private val resolving = object : ThreadLocal<MutableList<BeanDefinition<*>>>() {
        override fun initialValue(): MutableList<BeanDefinition<*>> = mutableListOf()
    }

    /** Drops every definition and every instance created so far. */
    @Synchronized
    fun clear() {
        definitions.clear()
        instances.clear()
    }

    /** Loads the definitions of each module, in order. */
    fun loadModules(modules: List<Module>) {
        for (module in modules) {
            module().definitions.forEach { register(it) }
        }
    }

    /**
     * Adds [definition]. A definition declared earlier with the same type and name is replaced,
     * so a later module can override an earlier one.
     */
    @Synchronized
    fun register(definition: BeanDefinition<*>) {
        val replaced = definitions.filter { it.clazz == definition.clazz && it.name == definition.name }
        replaced.forEach { instances.remove(it) }
        definitions.removeAll(replaced)
        definitions.add(definition)
    }

    /**
     * Registers an existing [instance] as a bean answering to every type in [types] (and to
     * [name], when given).
     */
    fun declare(instance: Any, types: List<KClass<*>>, name: String = "") {
        require(types.isNotEmpty()) { "declare needs at least one type" }
        val definition = BeanDefinition(name, types.first().java, { _: ParameterHolder -> instance }, true)
        types.drop(1).forEach { definition.bind(it) }
        register(definition)
        synchronized(this) { instances[definition] = instance }
    }

    /** Resolves an instance of [T] (by [name] when it is not empty). */
    inline fun <reified T> get(name: String = "", noinline parameters: Parameters = emptyParameters()): T =
        get(T::class.java, name, parameters)

    /**
     * Resolves an instance of [clazz]: by [name] when it is not empty, otherwise by type, an
     * unnamed definition being preferred to a named one. [parameters] are handed to the
     * definition's lambda.
     */
    @JvmOverloads
    fun <T> get(clazz: Class<T>, name: String = "", parameters: Parameters = emptyParameters()): T {
        val definition = find(clazz, name)
        val stack = resolving.get()
        if (definition in stack) {
            // Koin itself throws DependencyResolutionException on a cycle.
            throw IllegalStateException(
                "Cyclic dependency while resolving ${clazz.name}: " +
                    (stack + definition).joinToString(" -> ") { it.clazz.name }
            )
        }
        stack.add(definition)
        try {
            val instance = if (definition.isSingleton) singleton(definition, parameters) else create(definition, parameters)
            if (instance != null && !BeanDefinition.boxed(clazz).isInstance(instance)) {
                throw IllegalStateException(
                    "Definition $definition gave ${instance.javaClass.name}, not a ${clazz.name}"
                )
            }
            @Suppress("UNCHECKED_CAST")
            return instance as T
        } finally {
            stack.removeAt(stack.size - 1)
        }
    }

    @Synchronized
    private fun find(clazz: Class<*>, name: String): BeanDefinition<*> {
        val candidates = if (name.isNotEmpty()) {
            val named = definitions.filter { it.name == name }
            if (named.size > 1) named.filter { it.answersTo(clazz) } else named
        } else {
            val typed = definitions.filter { it.answersTo(clazz) }
            val unnamed = typed.filter { it.name.isEmpty() }
            if (unnamed.isNotEmpty()) unnamed else typed
        }
        when (candidates.size) {
            1 -> return candidates[0]
            // Koin itself throws NoBeanDefFoundException here.
            0 -> throw NoSuchElementException(
                "No definition found for " + (if (name.isNotEmpty()) "name '$name' (${clazz.name})" else clazz.name) +
                    "; is its module in the list given to startKoin?"
            )
            else -> {
                // Several answer: one declared with exactly this type wins over bound ones.
                val declared = candidates.filter { BeanDefinition.boxed(it.clazz) == BeanDefinition.boxed(clazz) }
                if (declared.size == 1) return declared[0]
                throw IllegalStateException(
                    "Multiple definitions found for ${clazz.name}: ${candidates.joinToString("; ")}"
                )
            }
        }
    }

    private fun singleton(definition: BeanDefinition<*>, parameters: Parameters): Any? {
        synchronized(this) {
            if (instances.containsKey(definition)) return instances[definition]
            val instance = create(definition, parameters)
            instances[definition] = instance
            return instance
        }
    }

    private fun create(definition: BeanDefinition<*>, parameters: Parameters): Any? {
        try {
            return definition.definition(ParameterHolder(parameters()))
        } catch (e: NoSuchElementException) {
            throw IllegalStateException("Could not create $definition: ${e.message}", e)
        }
    }
}
