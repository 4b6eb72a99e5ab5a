/*
 * Lists two splash screen actions: a plain start and a secure link.
 */
package com.pelmetia.mobile.splashscreen

enum class SplashScreenAction {
    START,
    SECURE_LINK
}
