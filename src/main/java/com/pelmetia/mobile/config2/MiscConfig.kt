/*
 * Holds one nullable flag telling whether a third-party MDM is in use.
 */
package com.pelmetia.mobile.config2

data class MiscConfig(
    val usesThirdPartyMdm: Boolean?
)
