package com.pelmetia.mobile.api;

import com.pelmetia.mobile.EnvironmentConfig;

import java.util.concurrent.ExecutorService;

import retrofit.RestAdapter;

/**
 * getServerUrl() supplies the accounts URL. createRestAdapterBuilder() starts from the shared
 * RetrofitClient builder, so requests use its client, converter and headers.
 */
public class AccountAcmSpiceService extends com.octo.android.robospice.retrofit.RetrofitGsonSpiceService {

	@Override
	public void onCreate() {
		super.onCreate();
		addRetrofitInterface(AuthService.class);
	}

	@Override
	protected String getServerUrl() {
		return EnvironmentConfig.getCurrentConfig().getAccountsUrl();
	}

	@Override
	public RestAdapter.Builder createRestAdapterBuilder() {
		return RetrofitClient.getInstance()
			.createAdapterBuilder()
			.setEndpoint(getServerUrl());
	}

	@Override
	protected ExecutorService getExecutorService() {
			return super.getExecutorService();
	}


}
