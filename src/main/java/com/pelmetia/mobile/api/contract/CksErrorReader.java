/*
 * Turns failed HTTP responses into CksError objects for both the Retrofit 1 and Retrofit 2
 * clients. create builds one Jackson reader that expects the error under an "error" root name.
 * throwIfError (for a RetrofitError) and findError (for a retrofit2 Response) each open the error
 * body, pass it to readError and close it. readError keeps an error only if isValidError accepts
 * it, so callers see either a complete CksError or nothing. throwIfError raises that error as
 * CksException, while findError returns it or null.
 */
package com.pelmetia.mobile.api.contract;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.api.dto.CksError;
import com.pelmetia.mobile.common.JsonMapper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

public class CksErrorReader {
    private final ObjectReader reader;

    public static CksErrorReader create() {
        // Built once per instance and reused by every call.
        ObjectReader reader = new JsonMapper().getMapper().reader(CksError.class).withRootName("error");
        return new CksErrorReader(reader);
    }

    private CksErrorReader(ObjectReader reader) { this.reader = reader; }

    public void throwIfError(RetrofitError e) throws CksException {
        // Network, conversion and unexpected failures carry no server body, so they return without
        // throwing and the caller keeps handling the original error.
        if (e.getKind() == RetrofitError.Kind.HTTP) {
            TypedInput errorBody = e.getResponse().getBody();

            if (errorBody != null) {
                try {
                    InputStream errorInput = errorBody.in();
                    try {
                        CksError error = readError(errorInput);
                        // CksException is not an IOException, so it escapes the catch below once
                        // finally has closed the stream.
                        if (error != null) throw new CksException(error);
                    }
                    finally {
                        errorInput.close();
                    }
                }
                catch (IOException ignored) {
                    //An unreadable error response is ignored.
                }
            }
        }
    }

    public CksError findError(retrofit2.Response<?> response) {
        CksError parsedError = null;

        ResponseBody errorResponse = response.errorBody();

        // Parses only for an unsuccessful response with an error body; every other case,
        // including unreadable bodies, returns null.
        if (!response.isSuccessful() && errorResponse != null) {
            try {
                InputStream errorBody = errorResponse.byteStream();
                try {
                    parsedError = readError(errorBody);
                }
                finally {
                    errorBody.close();
                }
            }
            catch (IOException ignored) {
                //Nothing to do here.
            }
        }
        return parsedError;
    }

    private CksError readError(InputStream errorInput) throws IOException {
        CksError parsedError;
        try {
            // JsonProcessingException is a subclass of IOException, so catching it here logs
            // malformed JSON, while plain read failures propagate and both callers ignore them
            // silently.
            parsedError = reader.readValue(errorInput);
        }
        catch (JsonProcessingException ex) {
            Analytics.getInstance().logError("Error decoding error response", ex);
            return null;
        }

        return isValidError(parsedError) ? parsedError : null;
    }

    private boolean isValidError(CksError error) {
        if (error == null) return false;
        if (error.details == null) return false;

        // Rejected unless none of the five fields is empty and the name starts with
        // "CustomerKeyServerError:"; rejected errors read as null.
        return !(TextUtils.isEmpty(error.name) ||
                TextUtils.isEmpty(error.message) ||
                TextUtils.isEmpty(error.details.ownerName) ||
                TextUtils.isEmpty(error.details.ownerAdminEmail) ||
                TextUtils.isEmpty(error.details.ownerSupportUrl)) &&
                error.name.startsWith("CustomerKeyServerError:");
    }
}
