package com.pelmetia.mobile.common

/**
 * Checks whether a string has the layout of a UUID.
 */
object UuidValidator {

    // ktlint-disable max-line-length
    private val uuidPattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}".toRegex()

    /**
     * The whole input must match, so a UUID embedded in other text is rejected.
     */
    @JvmStatic
    fun isUuid(input: String): Boolean =
            uuidPattern.matches(input)
}
