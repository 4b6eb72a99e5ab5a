/*
 * Turns raw key bytes into PolicyKey objects, either as a plain hex string or encrypted with an
 * organization's RSA public key and then base64 encoded. Both kinds are marked as the default key.
 */
package com.pelmetia.mobile.api.dto;

import com.pelmetia.mobile.account.CksPublicKey;
import com.pelmetia.mobile.encoding.RsaEncryptor;

import okio.ByteString;

public class PolicyKeyFactory {

	private final RsaEncryptor encrypter;

	public static PolicyKeyFactory getInstance() {
		return new PolicyKeyFactory(new RsaEncryptor());
	}

	private PolicyKeyFactory(RsaEncryptor encrypter) {
		this.encrypter = encrypter;
	}

	/**
	 * Bytes are hex encoded in lowercase, so the bytes 0x0A and 0xFF give the payload 0aff.
	 */
	public PolicyKey createStaticKey(ByteString keyBytes) {
		PolicyKey key = new PolicyKey();
		key.type = "string";
		key.details = new PolicyKeyDetails();
		key.details.isDefault = true;
		key.details.encoding = "hex";
		key.details.payload = keyBytes.hex();
		return key;
	}

	public PolicyKey createOrgPublicKeyEncrypted(ByteString keyBytes, CksPublicKey publicKey) {
		// The org id and fingerprint are copied from the same public key, which ties the payload
		// to the key that wrapped it.
		ByteString encryptedKey = encrypter.encrypt(publicKey.getPublicKey(), keyBytes);
		PolicyKey retKey = new PolicyKey();
		retKey.type = "customer_managed";
		retKey.details = new PolicyKeyDetails();
		retKey.details.isDefault = true;
		retKey.details.encoding = "base64";
		retKey.details.orgId = publicKey.getOrgId();
		retKey.details.publicKeyFingerprint = publicKey.getFingerprint();
		retKey.details.payload = encryptedKey.base64();
		return retKey;
	}

}
