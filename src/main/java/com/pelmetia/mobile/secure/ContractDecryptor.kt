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
     * The listener hears, in order: contract fetch started (onSendStarted), contract fetch done
     * (onSendCancelled), decryption started (onSendSucceeded) and decryption done (onSendFailed).
     * The last two are only reported when a contract was obtained.
     *
     * Failures map to: unauthorized -> Idle, deactivated -> Sending, expired -> Unknown, CKS error
     * -> ApiError, network failure -> IoError (Cancelled when the thread was interrupted), and
     * anything else, including a managed contract that may not be decrypted here, -> Pending.
     */
    fun decrypt(entry: SecureMessage, listener: SecureSendListener? = null): SecureResult {
        val contractUrl = entry.tdfReader.remoteUri

        listener?.onSendStarted()
        val contractResult = contractFetcher.fetchContractByUrl(contractUrl)
        listener?.onSendCancelled()

        return when (contractResult) {
            is ContractResult.ContractSuccess -> decryptEntry(entry, contractResult.contract, contractUrl, listener)
            is ContractResult.ContractUnauthenticated -> SecureResult.Idle
            is ContractResult.ContractForbidden -> {
                entry.isRevoked = true
                SecureResult.Sending
            }
            is ContractResult.ContractUnknown -> SecureResult.Unknown
            is ContractResult.ContractApiFailure -> SecureResult.ApiError(contractResult.error)
            is ContractResult.ContractFailure ->
                if (Thread.currentThread().isInterrupted) {
                    SecureResult.Cancelled
                } else {
                    SecureResult.IoError(contractResult.exception)
                }
            else -> SecureResult.Pending
        }
    }

    private fun decryptEntry(entry: SecureMessage, contract: Contract, contractUrl: String,
                             listener: SecureSendListener?): SecureResult {
        listener?.onSendSucceeded()
        try {
            // The contract key is hex encoded.
            val decryptedText = entry.tdfReader.decrypt(ByteString.decodeHex(contract.key)).utf8()

            entry.contract = contract
            entry.messageText = decryptedText
            return SecureResult.Success(decryptedText, contract, contractUrl)
        } catch (e: CryptoException) {
            CrashReporter.getInstance().logException(e)
            return SecureResult.Pending
        } catch (e: IllegalArgumentException) {
            // A missing or malformed key.
            CrashReporter.getInstance().logException(e)
            return SecureResult.Pending
        } finally {
            listener?.onSendFailed()
        }
    }
}
