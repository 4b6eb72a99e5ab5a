package com.pelmetia.mobile.splashscreen

interface LoadingView {

    /**
     * Every implementer supplies both the getter and the setter.
     */
    fun isLoading(): Boolean

    fun setLoading(value: Boolean)
}
