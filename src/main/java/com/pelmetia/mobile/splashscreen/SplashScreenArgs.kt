/*
 * Maps a launching Intent to splash screen arguments: view intents become secure links carrying
 * the intent's data URI, and all other intents start normally.
 */
package com.pelmetia.mobile.splashscreen

import android.content.Intent
import android.net.Uri

data class SplashScreenArgs (val action: SplashScreenAction, val secureReaderUri: Uri? = null){
    companion object {
        fun  fromIntent(intent: Intent): SplashScreenArgs{

            return if (Intent.ACTION_VIEW == intent.action){

                // secureReaderUri stays null when the view intent carries no data.
                SplashScreenArgs(action = SplashScreenAction.SECURE_LINK,secureReaderUri = intent.data)
            }
            else {
                SplashScreenArgs(action = SplashScreenAction.START)
            }

        }
    }
}
