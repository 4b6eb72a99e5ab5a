/*
 * Asks one candidate host for an account's EAS server through the Exchange mobilesync Autodiscover
 * protocol and reports the outcome as a result code. discover picks the kind of request. A full
 * https URL is posted to directly, level 2 only probes plain http for a redirect, and other levels
 * post over https to the domain variant. A post sends the e-mail address as XML with Basic
 * credentials and parses the answer. A found server is kept for getResult and a redirect target
 * for getRedirectAddress, and one redirect-free OkHttpClient is shared by all instances.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.melletix.k9.mail.MessagingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Exchange Autodiscover (mobilesync schema) against one variant of the user's domain: level 0
 * https://domain, level 1 https://autodiscover.domain, level 2 an unauthenticated
 * http://autodiscover.domain request that must redirect to an https address. A variant given as a
 * full https URL is posted to as it is.
 */
public class AutoDiscover {
    public static final int RESULT_FOUND = 1;
    /**
     * Every outcome except RESULT_FOUND is negative; RESULT_REDIRECT means getRedirectAddress
     * holds where to try next.
     */
    public static final int RESULT_NOT_FOUND = -3;
    public static final int RESULT_BAD_CREDENTIALS = -100;
    public static final int RESULT_REDIRECT = -101;

    private static final String AUTODISCOVER_PATH = "/autodiscover/autodiscover.xml";
    private static final String AUTODISCOVER_PREFIX = "autodiscover.";
    private static final String RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    private static OkHttpClient httpClient;

    private final String domain;
    private final int level;
    private final String userName;
    private final String password;
    /**
     * Set only when RESULT_REDIRECT is returned. It is either a full https URL taken from an http
     * redirect or a domain variant taken from a Redirect element.
     */
    private String redirectAddress;
    /**
     * Set only when RESULT_FOUND is returned; null otherwise.
     */
    private DiscoveredServer result;

    public AutoDiscover(Context context, String domain, int level, String userName, String password, String deviceId) {
        this.domain = domain;
        this.level = level;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Level 0 is the bare domain and any other level adds the prefix: for domain D, level 1 or 2
     * gives autodiscover.D.
     */
    public static String getDomainVariant(String domain, int level) {
        return level == 0 ? domain : AUTODISCOVER_PREFIX + domain;
    }

    public int discover() throws MessagingException {
        try {
            // A full https URL, such as one stored from a level 2 redirect, is used as it is,
            // without adding the Autodiscover path.
            if (domain.startsWith("https://")) {
                return post(domain);
            } else if (level == 2) {
                return findRedirect();
            }
            return post("https://" + domain + AUTODISCOVER_PATH);
        } catch (IOException e) {
            return RESULT_NOT_FOUND;
        } catch (XmlPullParserException e) {
            throw new MessagingException("Unreadable Autodiscover response", e);
        }
    }

    public String getRedirectAddress() {
        return redirectAddress;
    }

    public DiscoveredServer getResult() {
        return result;
    }

    /**
     * Only redirects to https are followed, so the credentials never go out in clear text.
     */
    private int findRedirect() throws IOException {
        // The request carries no credentials, and the client never follows redirects, so the 3xx
        // status and its Location header arrive here.
        Request request = new Request.Builder().url("http://" + domain + AUTODISCOVER_PATH).get().build();
        Response response = getHttpClient().newCall(request).execute();
        try {
            String location = response.header("Location");
            // A redirect to plain http, or a 3xx without a Location header, is treated as not
            // found.
            if (response.isRedirect() && location != null && location.startsWith("https://")) {
                redirectAddress = location;
                return RESULT_REDIRECT;
            }
            return RESULT_NOT_FOUND;
        } finally {
            response.close();
        }
    }

    private int post(String url) throws IOException, XmlPullParserException {
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", okhttp3.Credentials.basic(userName, password))
                .post(RequestBody.create(XML, buildRequest()))
                .build();
        Response response = getHttpClient().newCall(request).execute();
        try {
            // Checked before isSuccessful so that a rejected password is told apart from a missing
            // service.
            if (response.code() == 401) {
                return RESULT_BAD_CREDENTIALS;
            }
            ResponseBody body = response.body();
            // Any other status outside 2xx counts as not found. This includes 3xx, since redirects
            // are not followed.
            if (!response.isSuccessful() || body == null) {
                return RESULT_NOT_FOUND;
            }
            return parseResponse(body.string());
        } finally {
            response.close();
        }
    }

    private String buildRequest() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">"
                + "<Request><EMailAddress>" + escape(getEmailAddress()) + "</EMailAddress>"
                + "<AcceptableResponseSchema>" + RESPONSE_SCHEMA + "</AcceptableResponseSchema>"
                + "</Request></Autodiscover>";
    }

    /**
     * The user name when it is an address, otherwise the user name at the domain being tried.
     */
    private String getEmailAddress() {
        if (userName.contains("@")) {
            return userName;
        }
        String host = domain.startsWith("https://") ? Uri.parse(domain).getHost() : domain;
        if (host.startsWith(AUTODISCOVER_PREFIX)) {
            host = host.substring(AUTODISCOVER_PREFIX.length());
        }
        return userName + "@" + host;
    }

    private int parseResponse(String xml) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String serverType = null;
        String serverUrl = null;
        String element = null;
        // Walks the XML events once, remembering only the name of the element last opened. The
        // text of a Type or Url element is stored for the Server element being read.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element = parser.getName();
                // Each Server element starts clean, so values from an earlier non-MobileSync
                // Server do not leak into the next one.
                if ("Server".equals(element)) {
                    serverType = null;
                    serverUrl = null;
                }
            } else if (event == XmlPullParser.END_TAG) {
                // The first Server with type MobileSync and a Url wins, and later Server elements
                // are not read.
                if ("Server".equals(parser.getName()) && "MobileSync".equals(serverType) && serverUrl != null) {
                    break;
                }
                // Cleared on every end tag so that text after a closed element is not taken as its
                // value.
                element = null;
            } else if (event == XmlPullParser.TEXT && element != null) {
                String text = parser.getText().trim();
                if ("Redirect".equals(element)) {
                    // The redirect names another e-mail address, and its domain part goes through
                    // the same level: user@D2 at level 1 gives autodiscover.D2. Without an @,
                    // indexOf gives -1 and the whole text is used.
                    redirectAddress = getDomainVariant(text.substring(text.indexOf('@') + 1), level);
                    return RESULT_REDIRECT;
                } else if ("Type".equals(element)) {
                    serverType = text;
                } else if ("Url".equals(element)) {
                    serverUrl = text;
                }
            }
        }
        // Reached when the document ended without a complete MobileSync Server, or when the last
        // Server seen had another type or no Url.
        if (!"MobileSync".equals(serverType) || serverUrl == null) {
            return RESULT_NOT_FOUND;
        }
        Uri uri = Uri.parse(serverUrl);
        result = new DiscoveredServer();
        result.server = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        result.username = userName;
        // The credentials used for this request are returned together with the server.
        result.password = password;
        return RESULT_FOUND;
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added for angle brackets are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Created lazily once and shared by every instance; synchronized so that concurrent first
     * calls build only one client. Redirects stay off so findRedirect can check the target's
     * scheme itself.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .build();
        }
        return httpClient;
    }
}
