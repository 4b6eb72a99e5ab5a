/*
 * Fills in a contract's key by choosing a decoder from keyAccess.type: "string" keys are
 * base64-decoded and "wrapped" keys are RSA-unwrapped, and the resulting bytes are stored on the
 * contract as hex.
 */
package com.pelmetia.mobile.api.contract;

import com.pelmetia.mobile.FeatureFlags;
import com.pelmetia.mobile.api.dto.Contract;
import com.pelmetia.mobile.api.dto.KeyAccess;

import okio.ByteString;

public class ContractKeyResolver {
    private final WrappedKeyResolver wrappedResolver;
    private final StringKeyResolver stringResolver;

    public static ContractKeyResolver create() {
        WrappedKeyResolver wrappedResolver = WrappedKeyResolver.create();
        StringKeyResolver stringResolver = StringKeyResolver.create();
        return new ContractKeyResolver(wrappedResolver, stringResolver);
    }

    ContractKeyResolver(WrappedKeyResolver wrappedResolver,
                        StringKeyResolver stringResolver) {
        this.wrappedResolver = wrappedResolver;
        this.stringResolver = stringResolver;
    }

    /**
     * Mutates and returns the same contract. A contract without keyAccess, or any contract while
     * deferral is on, comes back untouched.
     */
    public Contract resolveKey(Contract contract) {
        //The key is left unresolved while this flag is on
        if (FeatureFlags.isKeyResolutionDeferred()) return contract;

        KeyAccess keyAccess = contract.getKeyAccess();

        if (keyAccess == null) return contract;

        String keyType = keyAccess.type;
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (keyType == null) throw new KeyAccessValidationException("Property 'keyAccess.type' missing");

        ByteString key;
        switch (keyType) {
            case "string":
                key = stringResolver.decodeKey(contract);
                break;

            case "wrapped":
                key = wrappedResolver.unwrapKey(contract);
                break;

            default:
                throw new KeyAccessValidationException("Unknown value for 'keyAccess.type': " + keyType);
        }

        // For example, key bytes 0x0A 0xFF are stored as "0aff".
        contract.setKey(key.hex());
        return contract;
    }
}
