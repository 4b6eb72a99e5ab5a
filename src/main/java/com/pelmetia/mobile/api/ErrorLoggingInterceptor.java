/*
 * OkHttp interceptor that reports failed HTTP responses to analytics without changing them. A
 * request may carry a header listing status codes to skip; that header is parsed and removed
 * before the request is forwarded. Responses of 400 or above, other than 401, 403 and the listed
 * codes, are logged as an error. The error holds the status, method, URL and the first 1024 bytes
 * of the body.
 */
package com.pelmetia.mobile.api;

import com.pelmetia.mobile.analytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public final class ErrorLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Accept a special header to ignore certain error codes.
        // This header is stripped off before the request is sent.
        String ignoreHeader = request.header("X-ErrorLoggingException");
        List<Integer> ignoredCodes = Collections.emptyList();
        Request forwardedRequest = request;
        if (ignoreHeader != null) {
            // The header is a comma-separated list such as "404,409". Values are parsed without
            // trimming, so "404, 409" makes Integer.valueOf throw.
            ignoredCodes = parseStatusCodes(ignoreHeader);
            forwardedRequest = request.newBuilder()
                .removeHeader("X-ErrorLoggingException")
                .build();
        }

        Response response = chain.proceed(forwardedRequest);
        int statusCode = response.code();
        if (    statusCode >= 400 && /* client or server error*/
                statusCode != 401 && /* unauthorized */
                statusCode!= 403 && /* forbidden */
                !ignoredCodes.contains(statusCode) /* allow custom exclusions */
        ) {
            String errorMessage = buildErrorMessage(request, response, statusCode);
            ErrorResponseException exception = new ErrorResponseException(errorMessage);
            Analytics.getInstance().logError("error_response", exception);
        }
        return response;
    }

    private List<Integer> parseStatusCodes(String ignoreHeader) {
        String[] codes = ignoreHeader.split(",");
        List<Integer> ignoredCodes = new ArrayList<>(codes.length);
        for (String code : codes) {
            ignoredCodes.add(Integer.valueOf(code));
        }
        return ignoredCodes;
    }

    private String buildErrorMessage(Request request, Response response, int statusCode) throws IOException {
        String responseToLog;
        // Reads from a clone of the body's buffer, so the caller can still consume the full
        // response body.
        Buffer source = response.body().source().buffer();
        // request(1024) loads up to that many bytes into the buffer and reports whether all 1024
        // were available. If they were not, the whole shorter body is read.
        boolean bounded = source.request(1024L);
        Buffer clone = source.clone();
        if (bounded) {
            responseToLog = clone.readUtf8(1024L);
        } else {
            responseToLog = clone.readUtf8();
        }

        return statusCode + " - " + request.method() + " " + request.url()
            + " - " + responseToLog;
    }

	private static class ErrorResponseException extends Exception {

        public ErrorResponseException(String errorMessage) {
            super(errorMessage);
        }

    }

}
