/*
 * Picks an avatar's letter: the first letter in the personal name, or in the address when there is
 * no name, upper-cased with the root locale.
 */
package com.pelmetia.mobile.messages.messagelist.avatar

import com.melletix.k9.mail.Address
import java.util.Locale

class AvatarLetterExtractor {

    companion object {

        /**
         * Matches one letter plus any following combining marks, so accented letters stay whole.
         */
        private val letterRegex = Regex("\\p{L}\\p{M}*")
    }

    fun extractLetter(address: Address): String {
        val displayName = address.personal ?: address.address

        // Falls back to "?" when the name contains no letter.
        return letterRegex.find(displayName)?.value?.toUpperCase(Locale.ROOT) ?: "?"
    }
}
