package com.pelmetia.mobile.splashscreen

interface LoadingView {

    /**
     * Declared var, so every implementer must supply both a getter and a setter.
     */
    var isLoading: Boolean
}
