/*
 * Runs one EAS command against the account's server and reduces every outcome to an int result
 * code. execute first negotiates the protocol version once per account with an OPTIONS request. It
 * then posts the subclass's getRequestBody to a URL and headers built from the account, and passes
 * the body to the subclass's parseResponse. send maps HTTP error statuses to codes, and execute
 * catches those, command statuses and I/O failures, mapping each to a code. Subclasses supply the
 * command name, body, parser and optional URL parameters, and may use startSyncCollection and
 * makeRequestBody to write WBXML.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;
import android.net.Uri;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * One EAS command sent as an HTTP POST to the account's server. Result codes: 1 success, -3 other
 * failure, -4 I/O failure, -5 access denied, -7 authentication failed, -100 provisioning required.
 */
public abstract class EasOperation {
    /**
     * These are the codes that parseResponse and the HTTP mapping return; only RESULT_OK is
     * positive.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_OTHER_FAILURE = -3;
    public static final int RESULT_NETWORK_PROBLEM = -4;
    public static final int RESULT_FORBIDDEN = -5;
    public static final int RESULT_AUTHENTICATION_ERROR = -7;
    public static final int RESULT_PROVISIONING_ERROR = -100;

    private static final MediaType WBXML = MediaType.parse("application/vnd.ms-sync.wbxml");
    /**
     * Listed by preference: the first entry the server also offers is chosen, whatever order the
     * server lists its versions in.
     */
    private static final String[] SUPPORTED_VERSIONS = { "12.1", "12.0" };
    /**
     * HTTP status that mapHttpStatus turns into RESULT_PROVISIONING_ERROR.
     */
    private static final int HTTP_NEED_PROVISIONING = 449;

    private static OkHttpClient httpClient;

    protected final Context context;
    protected final EasAccount account;

    protected EasOperation(Context context, EasAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Runs the command once; subclasses such as EmailSyncOperation override this to call execute
     * repeatedly.
     */
    public int performOperation() throws MessagingException {
        return execute();
    }

    protected int execute() throws MessagingException {
        try {
            // Negotiating first makes the version header and getProtocolVersion valid for the
            // request built next.
            int versionResult = ensureProtocolVersion();
            if (versionResult != RESULT_OK) {
                return versionResult;
            }
            Response response = send(new Request.Builder()
                    .url(buildUrl(getCommandName()))
                    .post(getRequestBody()));
            try {
                ResponseBody body = response.body();
                // A missing body becomes an empty byte array, so parseResponse can test isEmpty
                // instead of checking for null.
                return parseResponse(new EasResponse(body != null ? body.bytes() : new byte[0]));
            } finally {
                response.close();
            }
        } catch (HttpStatusException e) {
            return e.result;
        } catch (CommandStatusException e) {
            LogUtils.e("EAS", "%s failed with status %d", getCommandName(), e.getStatus());
            // Example: status 143 gives RESULT_PROVISIONING_ERROR; status 145 gives
            // RESULT_OTHER_FAILURE.
            return e.isProvisioningRequired() ? RESULT_PROVISIONING_ERROR : RESULT_OTHER_FAILURE;
        } catch (IOException e) {
            LogUtils.e("EAS", "%s failed: %s", getCommandName(), e);
            return RESULT_NETWORK_PROBLEM;
        }
    }

    protected abstract String getCommandName();

    /**
     * Called inside execute's try, so an IOException while building the body is reported as
     * RESULT_NETWORK_PROBLEM.
     */
    protected abstract RequestBody getRequestBody() throws IOException;

    protected abstract int parseResponse(EasResponse response) throws IOException, CommandStatusException;

    /**
     * Extra query parameters appended to the command URL, e.g. "&SaveInSent=T".
     */
    protected String getCommandParameters() {
        return "";
    }

    /**
     * Starts a Sync request for one email folder: Sync, Collections and Collection are left open
     * after its class (before 12.1), sync key and collection id.
     */
    protected WbxmlSerializer startSyncCollection(EasMailbox mailbox) throws IOException {
        WbxmlSerializer s = new WbxmlSerializer();
        s.start(SYNC).start(SYNC_COLLECTIONS).start(SYNC_COLLECTION);
        // With 12.0 negotiated, 12.0 < 12.1 and the Class element is written; with 12.1 it is left
        // out.
        if (getProtocolVersion() < 12.1) {
            s.data(SYNC_CLASS, "Email");
        }
        s.data(SYNC_SYNC_KEY, mailbox.syncKey);
        s.data(SYNC_COLLECTION_ID, mailbox.serverId);
        return s;
    }

    protected RequestBody makeRequestBody(WbxmlSerializer serializer) {
        return RequestBody.create(WBXML, serializer.toByteArray());
    }

    protected double getProtocolVersion() {
        // Gives 0.0 while no version has been negotiated, so every version test reads as older
        // than 12.1.
        return account.protocolVersion != null ? Double.parseDouble(account.protocolVersion) : 0.0;
    }

    /**
     * Asks the server (HTTP OPTIONS) for its protocol versions once per account and keeps the
     * highest one supported here.
     */
    private int ensureProtocolVersion() throws IOException {
        // Only the first operation on an account pays for the OPTIONS round trip; later ones reuse
        // the stored version.
        if (account.protocolVersion != null) {
            return RESULT_OK;
        }
        Response response = send(new Request.Builder()
                .url(buildUrl(null))
                .method("OPTIONS", null));
        try {
            String versions = response.header("MS-ASProtocolVersions", "");
            for (String supported : SUPPORTED_VERSIONS) {
                // Example: the header "14.0, 12.0" yields 12.0 after trimming. "12.0,12.1" yields
                // 12.1, because the outer loop tries 12.1 first. An absent header becomes "",
                // which matches nothing and ends in RESULT_OTHER_FAILURE.
                for (String offered : versions.split(",")) {
                    if (supported.equals(offered.trim())) {
                        account.protocolVersion = supported;
                        // An account that is not saved keeps the negotiated version in memory
                        // only.
                        if (account.isSaved()) {
                            account.save();
                        }
                        return RESULT_OK;
                    }
                }
            }
            LogUtils.e("EAS", "No supported protocol version in \"%s\"", versions);
            return RESULT_OTHER_FAILURE;
        } finally {
            response.close();
        }
    }

    /**
     * Sends the request with the account's headers.
     *
     * @throws HttpStatusException when the server answered with an HTTP error status
     */
    private Response send(Request.Builder request) throws IOException {
        Response response = getHttpClient().newCall(request.headers(buildHeaders().build()).build()).execute();
        // Every request, the OPTIONS probe included, goes through the same status mapping.
        int result = mapHttpStatus(response.code());
        if (result != RESULT_OK) {
            // The response is closed before throwing, so callers own, and must close, only the
            // responses they get back.
            response.close();
            throw new HttpStatusException(result);
        }
        return response;
    }

    private int mapHttpStatus(int code) {
        if (code == 401) {
            return RESULT_AUTHENTICATION_ERROR;
        } else if (code == 403) {
            return RESULT_FORBIDDEN;
        } else if (code == HTTP_NEED_PROVISIONING) {
            // Checked before the general range test, which would otherwise turn 449 into
            // RESULT_OTHER_FAILURE. Any other status outside 2xx becomes RESULT_OTHER_FAILURE, 3xx
            // included, since redirects are never followed.
            return RESULT_PROVISIONING_ERROR;
        } else if (code < 200 || code >= 300) {
            LogUtils.e("EAS", "%s: HTTP status %d", getCommandName(), code);
            return RESULT_OTHER_FAILURE;
        }
        return RESULT_OK;
    }

    private String buildUrl(String command) {
        EasServerSettings settings = account.serverSettings;
        // The scheme is https only when the FLAG_SSL bit is set. A null command, as used by the
        // OPTIONS probe, gives the bare endpoint without a query.
        String scheme = (settings.flags & EasServerSettings.FLAG_SSL) != 0 ? "https" : "http";
        String url = scheme + "://" + settings.serverUrl + "/Microsoft-Server-ActiveSync";
        if (command == null) {
            return url;
        }
        // User and DeviceId are URI-encoded so that characters such as @ or spaces do not break
        // the query. getCommandParameters must start with & to join on.
        return url + "?Cmd=" + command
                + "&User=" + Uri.encode(settings.username)
                + "&DeviceId=" + Uri.encode(account.getDeviceId())
                + "&DeviceType=Android"
                + getCommandParameters();
    }

    private okhttp3.Headers.Builder buildHeaders() {
        okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder()
                .add("Authorization", account.getAuthorization())
                .add("User-Agent", "Android-EAS/1.0")
                .add("X-MS-PolicyKey", account.policyKey != null ? account.policyKey : "0");
        // Left out until a version is negotiated, so the OPTIONS probe goes without a version
        // header.
        if (account.protocolVersion != null) {
            headers.add("MS-ASProtocolVersion", account.protocolVersion);
        }
        return headers;
    }

    /**
     * One lazily built client is shared by all operations. Its read timeout is two minutes, and it
     * never follows redirects.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .followRedirects(false)
                    .build();
        }
        return httpClient;
    }

    /**
     * An HTTP error status, as the result code it maps to.
     */
    private static class HttpStatusException extends IOException {
        final int result;

        HttpStatusException(int result) {
            super("HTTP error, result " + result);
            this.result = result;
        }
    }
}
