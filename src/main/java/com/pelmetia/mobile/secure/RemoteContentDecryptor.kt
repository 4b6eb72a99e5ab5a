/*
 * Fetches encrypted content named by a secure message link, decrypts it with the key material
 * carried in that link, and parses the plaintext as an email envelope. The link's version selects
 * the cipher: older links use both key and IV, newer ones use only the key. Network and crypto
 * errors propagate to the caller, and bad base64 is raised as IllegalArgumentException.
 */
package com.pelmetia.mobile.secure

import com.pelmetia.mobile.api.dto.EmailEnvelope
import com.pelmetia.mobile.common.JsonMapper
import com.pelmetia.mobile.common.VersionCheck
import com.pelmetia.tdf.core.CipherFactory
import com.pelmetia.tdf.core.Decrypter
import com.pelmetia.tdf.core.exception.CryptoException
import okio.ByteString
import java.io.IOException

object RemoteContentDecryptor {

    private val json = JsonMapper()

    @Throws(IOException::class, CryptoException::class)
    fun decryptRemoteContent(remoteContentUri: SecureMessageLink): EmailEnvelope {
        // The ciphertext is fetched from the link's metadata URL, not from a separate path.
        val ciphertext = HttpFetcher.fetchBytes(remoteContentUri.metadataUrl)

        val decrypter = createDecrypter(remoteContentUri)
        // The decrypted bytes are read as UTF-8 before being parsed as JSON.
        val decryptedText = decrypter.decryptBytes(ciphertext).utf8()

        return json.fromJson(decryptedText, EmailEnvelope::class.java)
    }

    // Content below version 3.0.0 is AES-CBC with an explicit IV, newer content is AES-GCM
    private fun createDecrypter(remoteContentUri: SecureMessageLink): Decrypter {
        return if (VersionCheck.isOlderVersion(remoteContentUri.version, "3.0.0")) {
            CipherFactory.newCbcDecrypter(decodeBase64(remoteContentUri.metadataKey), decodeBase64(remoteContentUri.metadataIv))
        } else {
            // The link's IV field is ignored on this path.
            CipherFactory.newGcmDecrypter(decodeBase64(remoteContentUri.metadataKey))
        }
    }

    private fun decodeBase64(string: String): ByteString {
        // Okio returns null for malformed base64, which becomes IllegalArgumentException here.
        // That exception is not declared in @Throws.
        return ByteString.decodeBase64(string) ?: throw IllegalArgumentException("Not valid base64 encoded string")
    }

}
