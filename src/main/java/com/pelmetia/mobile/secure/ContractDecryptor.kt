/*
 * Looks up the remote contract of a secure message through ContractFetcher, then decrypts the
 * message's TDF payload with that contract's key and stores the contract and plaintext on the
 * entry. decrypt turns each fetch outcome into a SecureResult, and only a successful fetch reaches
 * decryptEntry. The SecureMessage passed in is changed in place: isRevoked is set on revocation,
 * and contract and messageText are set on success.
 */
package com.pelmetia.mobile.secure

import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.api.acm.ContractResult
import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.tdf.core.exception.CryptoException
import okio.ByteString

/**
 * Fetches the contract of a secure message entry and decrypts the entry with the contract key.
 * Blocking; call it off the main thread.
 */
class ContractDecryptor(private val contractFetcher: ContractFetcher) {

    /**
     * The listener hears, in order: contract fetch started (onContractFetchStarted), contract
     * fetch done (onContractFetchDone), decryption started (onDecryptionStarted) and decryption
     * done (onDecryptionDone).
     * The last two are only reported when a contract was obtained.
     *
     * Failures map to: unauthorized -> Unauthorized, deactivated -> Revoked, expired -> Expired,
     * CKS error -> ApiError, network failure -> IoError (Cancelled when the thread was
     * interrupted), and anything else, including a managed contract that may not be decrypted
     * here, -> Failed.
     */
    fun decrypt(entry: SecureMessage, listener: DecryptionListener? = null): SecureResult {
        // The reader's remote URI is both the fetch address and the URL returned inside a
        // successful result.
        val contractUrl = entry.tdfReader.remoteUri

        listener?.onContractFetchStarted()
        val contractResult = contractFetcher.fetchContractByUrl(contractUrl)
        listener?.onContractFetchDone()

        return when (contractResult) {
            is ContractResult.ContractSuccess -> decryptEntry(entry, contractResult.contract, contractUrl, listener)
            is ContractResult.ContractUnauthenticated -> SecureResult.Unauthorized
            is ContractResult.ContractRevoked -> {
                // Revocation is recorded on the entry itself, so any caller holding the same
                // SecureMessage sees it after the call returns.
                entry.isRevoked = true
                SecureResult.Revoked
            }
            is ContractResult.ContractExpired -> SecureResult.Expired
            is ContractResult.ContractApiFailure -> SecureResult.ApiError(contractResult.error)
            is ContractResult.ContractFailure ->
                if (Thread.currentThread().isInterrupted) {
                    // A network failure seen while the interrupt flag is set counts as
                    // cancellation; isInterrupted only reads the flag and leaves it set.
                    SecureResult.Cancelled
                } else {
                    SecureResult.IoError(contractResult.exception)
                }
            else -> SecureResult.Failed
        }
    }

    private fun decryptEntry(entry: SecureMessage, contract: Contract, contractUrl: String,
                             listener: DecryptionListener?): SecureResult {
        listener?.onDecryptionStarted()
        try {
            // The contract key is hex encoded.
            val decryptedText = entry.tdfReader.decrypt(ByteString.decodeHex(contract.key)).utf8()

            // The entry is updated only after decryption and UTF-8 decoding both succeed, so a
            // failure leaves its contract and text unchanged.
            entry.contract = contract
            entry.messageText = decryptedText
            return SecureResult.Success(decryptedText, contract, contractUrl)
        } catch (e: CryptoException) {
            CrashReporter.getInstance().logException(e)
            return SecureResult.Failed
        } catch (e: IllegalArgumentException) {
            // A missing or malformed key.
            CrashReporter.getInstance().logException(e)
            return SecureResult.Failed
        } finally {
            // Because this sits in finally, onDecryptionDone follows onDecryptionStarted on
            // success and after either caught exception alike.
            listener?.onDecryptionDone()
        }
    }
}
