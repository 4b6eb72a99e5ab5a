/*
 * drawAvatar() paints one avatar into a bitmap the caller supplies and returns that same bitmap,
 * taking the background from colorFor() and the letter from AvatarLetterExtractor. colorFor() uses
 * the config's single color when it is enabled. Otherwise it picks one of ten fixed colors by the
 * address hash, so addresses with equal hashes get equal colors.
 */
package com.pelmetia.mobile.messages.messagelist.avatar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.melletix.k9.mail.Address

class AvatarPainter(
        private val letterExtractor: AvatarLetterExtractor,
        val config: AvatarConfig) {

    companion object {

        private val avatarColors: IntArray = intArrayOf(
                0xFF33B5E5.toInt(),
                0xFFAA66CC.toInt(),
                0xFF99CC00.toInt(),
                0xFFFFBB33.toInt(),
                0xFFFF4444.toInt(),
                0xFF0099CC.toInt(),
                0xFF9933CC.toInt(),
                0xFF669900.toInt(),
                0xFFFF8800.toInt(),
                0xFFCC0000.toInt())
    }

    /**
     * Fills the bitmap with the address color and draws its letter in white, centered. Size should
     * match the bitmap edge.
     */
    fun drawAvatar(bitmap: Bitmap, size: Int, address: Address): Bitmap {
        val canvas = Canvas(bitmap)
        // eraseColor fills every pixel, so nothing from an earlier avatar in a reused bitmap
        // remains.
        bitmap.eraseColor(colorFor(address))

        val letter = letterExtractor.extractLetter(address)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.setARGB(255, 255, 255, 255)
        // Text is three quarters of the size, e.g. size 48 gives 36.
        paint.textSize = (size * 3 / 4).toFloat()

        val bounds = Rect()
        // Only the first character is measured. Its half height shifts the baseline so the glyph
        // sits near the center.
        paint.getTextBounds(letter, 0, 1, bounds)
        val width = paint.measureText(letter)
        val textHeight = bounds.height()
        // E.g. size 48, text width 20 and bounds height 26 give x = 24 - 10 = 14 and a baseline of
        // y = 13 + 24 = 37.
        canvas.drawText(letter, size / 2f - width / 2f, textHeight / 2f + size / 2f, paint)

        return bitmap
    }

    private fun colorFor(address: Address): Int {
        return if (config.customColorEnabled) {
            config.customColor
        } else {
            // Masking the sign bit keeps the index non-negative, e.g. hash -7 becomes 2147483641,
            // and 2147483641 % 10 is 1.
            val colorIndex = (address.hashCode() and 0x7fffffff) % avatarColors.size
            avatarColors[colorIndex]
        }
    }
}
