/*
 * Pads the shorter version with zeros, so "2.1" and "2.1.0" are equal and neither is older. Parts
 * compare as numbers, not text, so "2.10" is newer than "2.9"; "2.x" counts as "2.0".
 */
package com.pelmetia.mobile.common

/**
 * Compares dotted version strings ("2.10.1") part by part as numbers; a missing or non-numeric
 * part counts as 0.
 */
object VersionCheck {
    @JvmStatic
    fun isOlderVersion(version: String, than: String): Boolean {
        val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
        val otherParts = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(parts.size, otherParts.size)) {
            val part = parts.getOrElse(i) { 0 }
            val otherPart = otherParts.getOrElse(i) { 0 }
            if (part != otherPart) {
                return part < otherPart
            }
        }
        // Equal versions are not older.
        return false
    }
}
