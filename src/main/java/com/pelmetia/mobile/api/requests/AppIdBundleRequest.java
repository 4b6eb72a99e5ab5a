/*
 * Robospice request that sends an AppIdBundle to AuthService.register and returns the bundle the
 * service answers with.
 */
package com.pelmetia.mobile.api.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pelmetia.mobile.api.AuthService;
import com.pelmetia.mobile.api.dto.AppIdBundle;

public class AppIdBundleRequest extends RetrofitSpiceRequest<AppIdBundle, AuthService> {

    private final AppIdBundle bundle;

    public AppIdBundleRequest(AppIdBundle bundle) {
        super(AppIdBundle.class, AuthService.class);
        this.bundle = bundle;
    }

    @Override
    public AppIdBundle loadDataFromNetwork() throws Exception {
        return fetchBundle();
    }

    /**
     * Public so the same call can be made directly, outside Robospice's loadDataFromNetwork.
     */
    public AppIdBundle fetchBundle() throws Exception {
        return getService().register(bundle);
    }
}
