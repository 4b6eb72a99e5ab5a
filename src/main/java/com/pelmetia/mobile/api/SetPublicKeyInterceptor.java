package com.pelmetia.mobile.api;

import com.pelmetia.mobile.FeatureFlags;
import com.pelmetia.mobile.keys.ClientKeyManager;

import java.io.IOException;

import okhttp3.s;
import okhttp3.x;
import okhttp3.z;

/**
 * For requests that carry X-SetPublicKeyOnPreconditionFailed, a 412 response triggers a key reset
 * and upload, then exactly one retry.
 */
public class SetPublicKeyInterceptor implements s {
    private final ClientKeyManager keyManager;

    public static SetPublicKeyInterceptor create() {
        ClientKeyManager keyManager = ClientKeyManager.create();

        return new SetPublicKeyInterceptor(keyManager);
    }

    SetPublicKeyInterceptor(ClientKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public z a(s.a_2 chain) throws IOException {
        x request = chain.a();

        final String shouldSetPublicKeyOnNotFound = request.a("X-SetPublicKeyOnPreconditionFailed");

        if(shouldSetPublicKeyOnNotFound == null) {
           /* no retry header set; process as usual */
            return chain.a(request);
        }

        /* Retry setup; remove header that triggers this logic */
        x retry = request.e()
            .b("X-SetPublicKeyOnPreconditionFailed")
            .b();

        z response = chain.a(retry);

        // When the feature flag is enabled, the 412 handling is skipped and the first response is
        // returned.
        if(FeatureFlags.isEnabled()) {
            return response;
        }

        /* Handle public key upload & single retry */
        int code = response.c();
        if (code == 412 /* Precondition failed */) {

            //pull raw authorization header
            String authHeader = retry.a("Authorization");
            //clear stored keys
            keyManager.clearKeys();
            // Uploads using the same Authorization header as the failed request.
            keyManager.ensureUploaded(authHeader);

            // Only one retry is made, and its response is returned even if it is again 412.
            response = chain.a(retry);
        }

        return response;
    }
}
