package com.pelmetia.mobile.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pelmetia.mobile.api.AuthService;

/**
 * Spice request that activates an email address through the server API.
 * Succeeds when the server answers with HTTP 200.
 */
public class VerifyAppRequest extends RetrofitSpiceRequest<Boolean, AuthService> {

    private final String appId;
    private final String authToken;

    public VerifyAppRequest(String appId, String authToken) {
        super(Boolean.class, AuthService.class);
        this.appId = appId;
        this.authToken = authToken;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        return fetchStatus();
    }

    public Boolean fetchStatus() throws Exception {
        // Any status other than 200 yields false rather than an exception; exceptions thrown by
        // the service call still propagate to the caller.
        return getService().activateEmail(appId, authToken).getStatus() == 200;
    }
}
