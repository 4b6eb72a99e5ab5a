/*
 * Lists the choices of the app-deprecation in-app prompt, each with the name reported to
 * analytics.
 */
package com.pelmetia.mobile.analytics.events

enum class DeprecationInAppPromptOptionType(private val publicName: String) {
    INSTALL_NOW("INSTALL_NOW"),
    LEARN_MORE("LEARN_MORE"),
    LATER("LATER");
    fun getPublicName(): String {
        return publicName
    }
}
