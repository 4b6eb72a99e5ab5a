/*
 * Small stand-in for the unserved Koin 0.9 library: one definition held by the container.
 * It knows the type it was declared with, any further types it is bound to, its name, the
 * function that builds the instance, and whether it is a bean (singleton) or a factory.
 */
package org.koin.core.bean

import org.koin.dsl.context.ParameterHolder
import kotlin.reflect.KClass

class BeanDefinition<T>(
    val name: String,
    val clazz: Class<*>,
    val definition: (ParameterHolder) -> T,
    val isSingleton: Boolean
) {
    /** Every type this definition answers to: the declared type first, then the bound ones. */
    val types: MutableList<Class<*>> = mutableListOf(boxed(clazz))

    /** Makes the definition resolvable by [clazz] too. */
    infix fun bind(clazz: KClass<*>): BeanDefinition<T> {
        val type = boxed(clazz.java)
        if (type !in types) types.add(type)
        return this
    }

    fun answersTo(type: Class<*>): Boolean = boxed(type) in types

    override fun toString(): String {
        val kind = if (isSingleton) "bean" else "factory"
        val named = if (name.isEmpty()) "" else " name='$name'"
        return "$kind$named types=${types.joinToString { it.name }}"
    }

    companion object {
        /** Primitive classes are keyed by their wrapper so `int` and `Integer` are one type. */
        fun boxed(type: Class<*>): Class<*> = type.kotlin.javaObjectType
    }
}
