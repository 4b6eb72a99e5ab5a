/*
 * Small stand-in for the unserved Koin 0.9 library: the parameters a definition is requested
 * with. A definition lambda receives it as `it`; `it["key"]` reads one value, `it.values` hands
 * all of them on to a nested `get(parameters = { it.values })`.
 */
package org.koin.dsl.context

/** The parameters of one request, given as a function so they are built only when needed. */
typealias Parameters = () -> Map<String, Any>

/** No parameters. */
fun emptyParameters(): Parameters = { emptyMap() }

class ParameterHolder(val values: Map<String, Any>) {

    /** The value given under [key]; fails clearly when the request did not pass it. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T {
        if (!values.containsKey(key)) {
            throw IllegalStateException("No parameter '$key' was passed; given: ${values.keys}")
        }
        return values[key] as T
    }
}
