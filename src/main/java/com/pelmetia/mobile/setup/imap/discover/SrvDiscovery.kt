/*
 * Finds mail submission, IMAP and IMAPS servers for a domain by querying the matching SRV names
 * through a DNSSEC-capable resolver, dropping unusable targets and ordering the rest by priority
 * and weight.
 */
package com.pelmetia.mobile.setup.imap.discover

import java.io.IOException
import org.minidns.dnsname.DnsName
import org.minidns.hla.DnssecResolverApi
import org.minidns.hla.ResolverApi
import org.minidns.record.SRV

/**
 * Lookups never throw. An I/O failure, or an unsuccessful result, gives an empty list.
 */
class SrvDiscovery(private val resolverApi: ResolverApi) {
    fun findSubmissionServers(domain: String): List<EmailSrvRecord> {
        // For domain example.com this queries _submission._tcp.example.com.
        return resolveSrvRecords("_submission._tcp.$domain")
    }

    fun findImapServers(domain: String): List<EmailSrvRecord> {
        return resolveSrvRecords("_imap._tcp.$domain")
    }

    fun findImapsServers(domain: String): List<EmailSrvRecord> {
        return resolveSrvRecords("_imaps._tcp.$domain")
    }

    private fun resolveSrvRecords(recordName: String): List<EmailSrvRecord> {
        return queryRecords(recordName)
            .asSequence()
            .filterNot {
                /*
                ignore port 0 and `.` ACE
                 */
                it.port == 0 || it.target == DnsName.ROOT
            }.sortedWith(srvOrder)
            .map {
                // ace gives the host in ASCII-compatible form, so internationalized names arrive
                // as punycode.
                EmailSrvRecord(host = it.target.ace, port = it.port)
            }.toList()
    }

    /**
     * Answers arrive as a set, so resolveSrvRecords imposes its own ordering afterwards.
     */
    private fun queryRecords(recordName: String): Set<SRV> {
        return try {
            resolverApi.resolve(recordName, SRV::class.java).run {
                if (wasSuccessful()) answersOrEmptySet else setOf()
            }
        } catch (e: IOException) {
            setOf()
        }
    }

    /**
     * Example of srvOrder: records with priority and weight (10, 5), (10, 20) and (5, 0) come out
     * as (5, 0), (10, 20), (10, 5).
     */
    companion object {
        // lowest priority first, then highest weight
        private val srvOrder =
            compareBy(SRV::priority).thenByDescending(SRV::weight)

        /**
         * Uses the shared DnssecResolverApi instance; the public constructor lets another
         * ResolverApi be passed in.
         */
        @JvmStatic
        fun create(): SrvDiscovery {
            return SrvDiscovery(DnssecResolverApi.INSTANCE)
        }
    }
}
