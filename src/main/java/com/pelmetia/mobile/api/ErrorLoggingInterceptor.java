package com.pelmetia.mobile.api;

import com.pelmetia.mobile.analytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.s;
import okhttp3.x;
import okhttp3.z;
import okio.c_2;

/**
 * Logs 4xx and 5xx responses to Analytics, except 401, 403 and any codes the request lists in
 * X-ErrorLoggingException. The response itself is always returned unchanged.
 */
public final class ErrorLoggingInterceptor implements s {

    @Override
    public z a(s.a_2 chain) throws IOException {
        x request = chain.a();

        // Accept a special header to ignore certain error codes.
        // This header is stripped off before the request is sent.
        String ignoreHeader = request.a("X-ErrorLoggingException");
        List<Integer> ignoredCodes = Collections.emptyList();
        x forwardedRequest = request;
        if (ignoreHeader != null) {
            ignoredCodes = parseStatusCodes(ignoreHeader);
            // The header is only a signal to this interceptor, so it is removed before the request
            // is forwarded.
            forwardedRequest = request.e()
                .b("X-ErrorLoggingException")
                .b();
        }

        z response = chain.a(forwardedRequest);
        int statusCode = response.c();
        if (    statusCode >= 400 && /* client or server error*/
                statusCode != 401 && /* unauthorized */
                statusCode!= 403 && /* forbidden */
                !ignoredCodes.contains(statusCode) /* allow custom exclusions */
        ) {
            // The original request is used for the message, so it describes the request as the
            // caller built it.
            String errorMessage = buildErrorMessage(request, response, statusCode);
            ErrorResponseException exception = new ErrorResponseException(errorMessage);
            Analytics.getInstance().logError("error_response", exception);
        }
        return response;
    }

    /**
     * Each comma-separated entry must be a bare integer. "404, 500" fails on " 500" with
     * NumberFormatException.
     */
    private List<Integer> parseStatusCodes(String ignoreHeader) {
        String[] codes = ignoreHeader.split(",");
        List<Integer> ignoredCodes = new ArrayList<>(codes.length);
        for (String code : codes) {
            ignoredCodes.add(Integer.valueOf(code));
        }
        return ignoredCodes;
    }

    /**
     * Builds a message of the form "<status> - <two request fields> - <response text>".
     */
    private String buildErrorMessage(x request, z response, int statusCode) throws IOException {
        String responseToLog;
        c_2 source = response.h().c().c();
        boolean bounded = source.b(1024L);
        c_2 clone = source.u();
        if (bounded) {
            responseToLog = clone.e(1024L);
        } else {
            responseToLog = clone.q();
        }

        return statusCode + " - " + request.b() + " " + request.a()
            + " - " + responseToLog;
    }

	/**
	 * Exists only so logError receives a Throwable carrying the built message.
	 */
	private static class ErrorResponseException extends Exception {

        public ErrorResponseException(String errorMessage) {
            super(errorMessage);
        }

    }

}
