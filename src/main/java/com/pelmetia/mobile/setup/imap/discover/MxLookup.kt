/*
 * Resolves a domain's MX records through the DNSSEC-capable resolver and returns each target host
 * name in ASCII-compatible form.
 */
package com.pelmetia.mobile.setup.imap.discover

import java.io.IOException
import java.util.Collections
import org.minidns.hla.DnssecResolverApi
import org.minidns.hla.ResolverApi
import org.minidns.hla.ResolverResult
import org.minidns.record.MX

class MxLookup private constructor(private val resolverApi: ResolverApi) {
    @Throws(IOException::class)
    fun lookupMxHosts(domain: String): List<String> {
        return queryMxRecords(domain).run {
            // An unsuccessful result gives an empty list, but an IOException from resolve
            // propagates to the caller.
            if (wasSuccessful()) {
                // Hosts come out in the answer set's iteration order; MX preference values are not
                // used for sorting.
                answersOrEmptySet.map { it.target.ace }
            } else {
                Collections.emptyList<String>()
            }
        }
    }

    @Throws(IOException::class)
    private fun queryMxRecords(domain: String): ResolverResult<MX> {
        return resolverApi.resolve(domain, MX::class.java)
    }

    companion object {
        @JvmStatic
        fun create(): MxLookup {
            return MxLookup(DnssecResolverApi.INSTANCE)
        }
    }
}
