package com.pelmetia.mobile.api;

import com.pelmetia.mobile.EnvironmentConfig;

import java.util.concurrent.ExecutorService;

import retrofit.RestAdapter;

/**
 * p() supplies the accounts URL. q() starts from the shared RetrofitClient builder, so requests
 * use its client, converter and headers.
 */
public class AccountAcmSpiceService extends com.octo.android.robospice.c.a_2 {

	@Override
	public void onCreate() {
		super.onCreate();
		c(AuthService.class);
	}

	@Override
	protected String p() {
		return EnvironmentConfig.getCurrentConfig().getAccountsUrl();
	}

	@Override
	public RestAdapter.Builder q() {
		return RetrofitClient.getInstance()
			.createAdapterBuilder()
			.setEndpoint(p());
	}

	@Override
	protected ExecutorService d() {
			return super.d();
	}


}
