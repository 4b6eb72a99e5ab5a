/*
 * A contract for reading and writing one started flag.
 */
package com.pelmetia.mobile.splashscreen

interface StartedState {

    /**
     * Every implementer supplies both the getter and the setter.
     */
    fun isStarted(): Boolean

    fun setStarted(value: Boolean)
}
