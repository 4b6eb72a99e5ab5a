/*
 * A host and port taken from one SRV record's target.
 */
package com.pelmetia.mobile.setup.imap.discover

data class EmailSrvRecord(val host: String, val port: Int)
