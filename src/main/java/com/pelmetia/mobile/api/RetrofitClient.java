/*
 * Lazily created singleton that holds what every Retrofit adapter built from it shares: the
 * Jackson converter, an OkHttp client with the public-key and error-logging interceptors added,
 * and an interceptor that adds a client-version header. createAdapterBuilder returns a fresh
 * builder with these set, and callers add the endpoint.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.HttpClientHolder;

import okhttp3.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;

public class RetrofitClient {

	private static RetrofitClient instance;
	private final JacksonConverter converter = new JacksonConverter();
	private final Client client = createHttpClient();
	private final ClientHeaderInterceptor requestInterceptor = new ClientHeaderInterceptor();


	public static RetrofitClient getInstance() {
		if (instance == null) {
			instance = new RetrofitClient();
		}

		return instance;
	}

	private RetrofitClient() {
	}

	public RestAdapter.Builder createAdapterBuilder() {
		RestAdapter.Builder adapterBuilder = new RestAdapter.Builder();
		adapterBuilder.setClient(client)
			.setConverter(converter)
			.setRequestInterceptor(requestInterceptor);

		return adapterBuilder;
	}

	private Client createHttpClient() {
        OkHttpClient client = HttpClientHolder.getClient();
        // newBuilder copies the shared client's settings into a new client, so these interceptors
        // apply only to requests made through this one. The public-key interceptor runs first.
        client = client.newBuilder()
            .addInterceptor(SetPublicKeyInterceptor.create())
            .addInterceptor(new ErrorLoggingInterceptor())
            .build();

        return new com.jakewharton.retrofit.Ok3Client(client);
	}

	static class ClientHeaderInterceptor implements RequestInterceptor {

		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("X-Pelmetia-Client", clientIdentifier());
		}

		private String clientIdentifier() {
			final String shortSemVer = "3.0.4".split("-")[0];
			return "android:" + shortSemVer;
		}

	}
}
