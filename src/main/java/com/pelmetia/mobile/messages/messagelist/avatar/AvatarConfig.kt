/*
 * Reads the global colorize setting once, at construction; a later change to K9's setting takes
 * effect only in a new AvatarConfig.
 */
package com.pelmetia.mobile.messages.messagelist.avatar

import android.content.Context
import com.melletix.k9.K9

class AvatarConfig(context: Context) {

    /**
     * When this is enabled, every avatar gets customColor. Otherwise customColor is 0 and unused.
     */
    val customColorEnabled = !K9.isColorizeMissingContactPictures()
    val customColor = if (customColorEnabled) 0xFFABABAB.toInt() else 0
}
