/*
 * Decodes a contract's inline key: it checks that keyAccess has type "string" and base64-encoded
 * details, then decodes details.body into raw bytes.
 */
package com.pelmetia.mobile.api.contract;

import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.KeyAccess;
import com.pelmetia.mobile.api.dto.KeyAccessDetails;

import okio.ByteString;

class StringKeyResolver {
    public static StringKeyResolver create() {
        return new StringKeyResolver();
    }

    private StringKeyResolver() {}

    public ByteString decodeKey(Contract contract) {
        // Repeats the type check made by ContractKeyResolver, so this method also holds when it is
        // called on its own.
        validateStringKeyAccess(contract);

        String encodedKey = contract.getKeyAccess().details.body;
        ByteString keyBytes = ByteString.decodeBase64(encodedKey);
        // okio's decodeBase64 returns null for input that is not valid base64, such as "@@". Here
        // that becomes a validation error instead of a null key.
        if (keyBytes == null) {
            throw new KeyAccessValidationException("Error base64-decoding 'keyAccess.details.body'");
        }
        return keyBytes;
    }

    private void validateStringKeyAccess(Contract contract) {
        KeyAccess keyAccess = contract.getKeyAccess();

        if (keyAccess == null) throw new KeyAccessValidationException("Property 'keyAccess' missing");
        if (!"string".equals(keyAccess.type)) throw new KeyAccessValidationException("keyAccess.type != \"string\"");

        KeyAccessDetails keyDetails = keyAccess.details;
        if (keyDetails == null) throw new KeyAccessValidationException("Property 'keyAccess.details' missing");
    if (!"base64".equals(keyDetails.encoding)) throw new KeyAccessValidationException("keyAccess.details.encoding != \"base64\"");
    }
}
