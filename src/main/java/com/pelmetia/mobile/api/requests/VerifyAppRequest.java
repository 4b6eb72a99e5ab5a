package com.pelmetia.mobile.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pelmetia.mobile.api.AuthService;

/**
 * Spice request that activates an email address through the server API.
 * Succeeds when the server answers with HTTP 200.
 */
public class VerifyAppRequest extends RetrofitSpiceRequest<Boolean, AuthService> {

    private final String linkId;
    private final String appId;

    public VerifyAppRequest(String linkId, String appId) {
        super(Boolean.class, AuthService.class);
        this.linkId = linkId;
        this.appId = appId;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        return fetchStatus();
    }

    public Boolean fetchStatus() throws Exception {
        // Any status other than 200 yields false rather than an exception; exceptions thrown by
        // the service call still propagate to the caller.
        return getService().activateEmail(linkId, appId).getStatus() == 200;
    }
}
