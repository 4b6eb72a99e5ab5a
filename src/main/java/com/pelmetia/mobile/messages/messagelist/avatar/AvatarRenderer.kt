/*
 * Reads the avatar size in pixels from resources on every call, creates an empty square ARGB_8888
 * bitmap of that size, and returns whatever bitmap the painter hands back for the address.
 */
package com.pelmetia.mobile.messages.messagelist.avatar

import android.content.res.Resources
import android.graphics.Bitmap
import com.melletix.k9.mail.Address
import com.melletix.pelmetia.k9.R

/**
 * Makes the letter avatar of a message list entry at the list's avatar size.
 */
class AvatarRenderer(
        private val repository: AvatarPainter,
        private val resources: Resources) {

    fun createAvatar(address: Address): Bitmap {
        val size = resources.getDimensionPixelSize(R.dimen.message_list_avatar_size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        return repository.drawAvatar(bitmap, size, address)
    }
}
