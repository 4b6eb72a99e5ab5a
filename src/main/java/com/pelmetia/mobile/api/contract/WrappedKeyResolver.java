/*
 * Recovers a contract key that the server encrypted for this device. validateWrappedKeyAccess
 * walks the keyAccess tree and rejects anything other than a "wrapped" key whose encryption info
 * names "client_pki" key access, the "rsa" algorithm and a base64 payload with a body. unwrapKey
 * then base64-decodes the payload body and decrypts it through RsaDecryptor, using the private key
 * from ClientKeyManager.
 */
package com.pelmetia.mobile.api.contract;

import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.EncryptionInfo;
import com.pelmetia.mobile.api.dto.EncryptionMethod;
import com.pelmetia.mobile.api.dto.KeyAccess;
import com.pelmetia.mobile.api.dto.KeyAccessDetails;
import com.pelmetia.mobile.api.dto.PayloadData;
import com.pelmetia.mobile.keys.ClientKeyManager;
import com.pelmetia.mobile.encoding.RsaDecryptor;

import java.security.PrivateKey;

import okio.ByteString;

class WrappedKeyResolver {
    private final ClientKeyManager keyProvider;
    private final RsaDecryptor unwrapper;

    public static WrappedKeyResolver create() {
        ClientKeyManager keyProvider = ClientKeyManager.create();
        RsaDecryptor unwrapper = new RsaDecryptor();

        return new WrappedKeyResolver(keyProvider, unwrapper);
    }

    /**
     * Package-private so code in this package can supply its own key manager and decryptor, while
     * create wires in the default ones.
     */
    WrappedKeyResolver(ClientKeyManager keyProvider, RsaDecryptor unwrapper) {
        this.keyProvider = keyProvider;
        this.unwrapper = unwrapper;
    }

    public ByteString unwrapKey(Contract contract) {
        // Must run first, because the dereference chain down to payload.body below relies on every
        // link having been checked as non-null.
        validateWrappedKeyAccess(contract);

        // The private key is fetched before the payload is decoded, so a key-manager failure
        // surfaces even when the body is not valid base64.
        PrivateKey privateKey = keyProvider.getPrivateKey();
        // For example, a body of "AQID" decodes to the three bytes 01 02 03, and those bytes are
        // what gets decrypted.
        ByteString wrappedKey = ByteString.decodeBase64(contract.getKeyAccess().details.payload.body);
        if (wrappedKey == null) throw new KeyAccessValidationException("Error base64-decoding 'keyAccess.details.payload.body'");

        return unwrapper.decrypt(privateKey, wrappedKey);
    }

    /**
     * Checks run parent before child, so each message names the first missing or mismatched
     * property.
     */
    private void validateWrappedKeyAccess(Contract contract) {
        KeyAccess keyAccess = contract.getKeyAccess();

        if (keyAccess == null) throw new KeyAccessValidationException("Property 'keyAccess' missing");
        if (!"wrapped".equals(keyAccess.type)) throw new KeyAccessValidationException("keyAccess.type != \"wrapped\"");

        KeyAccessDetails keyDetails = keyAccess.details;
        if (keyDetails == null) throw new KeyAccessValidationException("Property 'keyAccess.details' missing");

        EncryptionInfo encryptionInfo = keyDetails.encryptionInformation;
        if (encryptionInfo == null) throw new KeyAccessValidationException("Property 'keyAccess.details.encryptionInformation' missing");

        KeyAccess encryptionKeyAccess = encryptionInfo.keyAccess;
        if (encryptionKeyAccess == null) throw new KeyAccessValidationException("Property 'keyAccess.details.encryptionInformation.keyAccess' missing");
        if (!"client_pki".equals(encryptionKeyAccess.type)) throw new KeyAccessValidationException("keyAccess.details.encryptionInformation.keyAccess.type != \"client_pki\"");

        EncryptionMethod encryptionMethod = encryptionInfo.encryptionMethod;
        if (encryptionMethod == null) throw new KeyAccessValidationException("Property 'keyAccess.details.encryptionInformation.encryptionMethod' missing");
        if (!"rsa".equals(encryptionMethod.algorithm)) throw new KeyAccessValidationException("keyAccess.details.encryptionInformation.encryptionMethod.algorithm != \"rsa\"");

        PayloadData payloadData = keyDetails.payload;
        if (payloadData == null) throw new KeyAccessValidationException("Property 'keyAccess.details.payload' missing");
        if (!"base64".equals(payloadData.encoding)) throw new KeyAccessValidationException("keyAccess.details.payload.encoding != \"base64\"");
        if (payloadData.body == null) throw new KeyAccessValidationException("Property 'keyAccess.details.payload.body' missing");
    }
}
