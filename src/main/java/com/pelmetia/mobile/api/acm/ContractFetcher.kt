package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.api.AuthHeaderProvider
import com.pelmetia.mobile.api.contract.CksErrorReader
import com.pelmetia.mobile.api.contract.ContractKeyResolver
import com.pelmetia.mobile.api.contract.PendingContract
import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.mobile.secure.ContractLink
import com.pelmetia.mobile.secure.RemoteContentDecryptor
import com.pelmetia.mobile.secure.SecureMessageLink
import com.pelmetia.mobile.secure.SecureReaderLink
import retrofit2.Response
import java.io.IOException

class ContractFetcher(
    private val acmServiceProvider: AcmServiceProvider,
    private val keyConverter: ContractKeyResolver,
    private val authorizationHeaderProvider: AuthHeaderProvider,
    private val cksErrorChecker: CksErrorReader,
    private val errorResponseDecoder: ErrorResponseDecoder,
    private val contractCache: PendingContract) {

    /**
     * IOExceptions become ContractFailure. Other Exceptions are logged and become ContractError.
     * AssertionError is an Error, not an Exception, so an unsupported link type escapes both
     * catches.
     */
    fun fetchContract(secureReaderLink: SecureReaderLink): ContractResult = try {

        when (secureReaderLink) {

            is SecureMessageLink -> fetchFromSecureReader(secureReaderLink)

            is ContractLink -> fetchAndCache(secureReaderLink.policyURL)

            else -> throw AssertionError("Unsupported SecureReaderLink type: ${secureReaderLink::class.java.canonicalName}")
        }

    } catch (ioException: IOException) {
        ContractResult.ContractFailure(ioException)
    } catch (unknownException: Exception) {
        CrashReporter.getInstance().logException(unknownException)
        ContractResult.ContractError
    }

    fun fetchContractByUrl(contractUrl: String): ContractResult {

        // A result stored under this URL is returned without a request. Only on a miss is the
        // contract fetched and stored.
        return contractCache.take(contractUrl) ?: try {
            fetchAndCache(contractUrl)
        } catch (ioException: IOException) {
            ContractResult.ContractFailure(ioException)
        } catch (unknownException: Exception) {
            CrashReporter.getInstance().logException(unknownException)
            ContractResult.ContractError
        }
    }

    /**
     * This path never consults the cache. It stores its result under the decrypted contractUri, so
     * a later fetchContractByUrl(contractUri) can reuse it.
     */
    private fun fetchFromSecureReader(secureMessageLink: SecureMessageLink): ContractResult {

        // Decrypt the link to obtain the contract URI
        val jsonMeta = RemoteContentDecryptor.decryptRemoteContent(secureMessageLink)
        val contractUri = jsonMeta.contractUri

        // Fetch the decrypted contract URL
        val result = requestContract(contractUri)

        // Only a success gets the decrypted metadata attached. Failures are stored unchanged.
        return if (result is ContractResult.ContractSuccess) {
            // Make sure the decrypted metadata is part of the result
            result.copy(jsonMeta = jsonMeta)
        } else {
            result
        }
            .also { contractCache.store(contractUri, it) }
    }

    private fun fetchAndCache(contractUrl: String): ContractResult {
        val result = requestContract(contractUrl)
        // Every outcome is stored, failures included, so the next lookup for this URL returns it
        // instead of retrying.
        contractCache.store(contractUrl, result)

        return result
    }

    /**
     * Blocking network request for [Contract].
     *
     * @return [ContractResult] for the request
     * @throws IOException For any network failures
     */
    private fun requestContract(contractUrl: String): ContractResult {

        // If no auth header exists for this URL, the result is ContractUnauthenticated and no
        // request is made.
        return authorizationHeaderProvider.headerForUrl(contractUrl)?.let { authHeader ->

            val contractCall = extractUuid(contractUrl).let {
                acmServiceProvider.getService().getContract(it, authHeader)
            }

            // execute() blocks the calling thread. Network IOExceptions propagate to the public
            // methods' catch blocks.
            val response = contractCall.execute()

            // A successful response with an empty body yields ContractError.
            if (!response.isSuccessful) {

                resultForStatus(response)
            } else {

                // Parse contract
                response.body()?.let { contract ->

                    // Resolve the contract key
                    keyConverter.resolveKey(contract)

                    // Return network result depending on managed and ownership status
                    if (contract.isManaged == true || contract.isPfp) {
                        // Managed or PFP contracts succeed only for the owner. Anyone else gets
                        // ManagedContract.
                        if (contract.isOwner()) {
                            ContractResult.ContractSuccess(contract)
                        } else {
                            ContractResult.ManagedContract(contract)
                        }
                    } else {
                        ContractResult.ContractSuccess(contract)
                    }

                } ?: ContractResult.ContractError

            }

        } ?: ContractResult.ContractUnauthenticated
    }

    /**
     * For example, "x/api/policies/abc/contract" gives "abc". If "/api/policies/" is absent,
     * substringAfter returns the whole input.
     */
    fun extractUuid(contractUrl: String) = contractUrl.substringAfter("/api/policies/")
        .substringBefore("/contract")

    /**
     * Only 401 and 403 get dedicated handling. Every other non-success code goes through
     * resultForError.
     */
    private fun resultForStatus(response: Response<*>): ContractResult = when (response.code()) {

        // Unauthenticated
        401 -> ContractResult.ContractUnauthenticated

        // Forbidden
        403 -> resultForAccessDenied(response)

        // Generic error messages
        else -> resultForError(response)
    }

    private fun resultForError(response: Response<*>): ContractResult {
        // An error code found by cksErrorChecker takes precedence. Otherwise 500 maps to
        // ContractServerFailure and any other code to ContractError.
        return cksErrorChecker
            .findError(response)
            ?.let { errorCode -> ContractResult.ContractApiFailure(errorCode) }
            ?: if (response.code() == 500) {
                ContractResult.ContractServerFailure
            } else {
                ContractResult.ContractError
            }
    }

    private fun resultForAccessDenied(response: Response<*>): ContractResult {

        // A 403 whose body cannot be decoded yields ContractError.
        val error = errorResponseDecoder.decodeError(response) ?: return ContractResult.ContractError

        // Only UnauthorizedPolicyAccessError reasons are mapped. Other names and unknown reasons
        // fall back to ContractError.
        return if (error.getName() == "UnauthorizedPolicyAccessError") {
            when (error.getReason()) {
                "unauthorized" -> ContractResult.ContractUnauthenticated
                "deactivated" -> ContractResult.ContractRevoked
                "expired" -> ContractResult.ContractExpired
                else -> ContractResult.ContractError
            }
        } else {
            ContractResult.ContractError
        }
    }
}
