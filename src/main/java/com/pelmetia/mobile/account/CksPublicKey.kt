/*
 * Pairs a public key with its fingerprint and an optional orgId.
 */
package com.pelmetia.mobile.account

import java.security.PublicKey

data class CksPublicKey(val publicKey: PublicKey, val fingerprint: String, val orgId: String?)
