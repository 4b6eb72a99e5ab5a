/*
 * OkHttp interceptor for requests that carry a marker header. It strips the header and sends the
 * request. On a 412 response, it clears the stored client keys, has the key manager ensure keys
 * are uploaded using the request's Authorization value, and sends the request once more. Requests
 * without the marker pass through unchanged, and when local trust is enabled the first response is
 * returned as is.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.FeatureFlags;
import com.pelmetia.mobile.keys.ClientKeyManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SetPublicKeyInterceptor implements Interceptor {
    private final ClientKeyManager keyManager;

    public static SetPublicKeyInterceptor create() {
        ClientKeyManager keyManager = ClientKeyManager.create();

        return new SetPublicKeyInterceptor(keyManager);
    }

    SetPublicKeyInterceptor(ClientKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        final String shouldSetPublicKeyOnNotFound = request.header("X-SetPublicKeyOnPreconditionFailed");

        if(shouldSetPublicKeyOnNotFound == null) {
           /* no retry header set; process as usual */
            return chain.proceed(request);
        }

        /* Retry setup; remove header that triggers this logic */
        Request retry = request.newBuilder()
            .removeHeader("X-SetPublicKeyOnPreconditionFailed")
            .build();

        Response response = chain.proceed(retry);

        if(FeatureFlags.isLocalTrustEnabled()) {
            return response;
        }

        /* Handle public key upload & single retry */
        int code = response.code();
        if (code == 412 /* Precondition failed */) {

            //pull raw authorization header
            String authHeader = retry.header("Authorization");
            //clear stored keys
            keyManager.clearKeys();
            keyManager.ensureUploaded(authHeader);

            // The first response is closed before the retry so its connection is released. The
            // second response is returned whatever its code, so at most one retry happens.
            response.close();
            response = chain.proceed(retry);
        }

        return response;
    }
}
