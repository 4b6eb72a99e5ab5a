/*
 * Runs a local HTTP server in place of the contract service and checks how ContractFetcher, taken
 * from DI, turns each status and error body into a ContractResult. setUp must start the server
 * before it points the pelmetia.serverUrl system property at it. It then stores an app id bundle
 * whose only authorized domain is 127.0.0.1. fetch and url aim each call at that server under a
 * fresh uuid whose answer is queued in answers. The handler records every request in requests, so
 * the tests can count the calls the fetcher makes, including its key upload and the calls it
 * refuses to make.
 */
package com.pelmetia.mobile.api.acm;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Contract answers of the ACM service to the results the viewer acts on, through the app's wiring. */
@RunWith(RobolectricTestRunner.class)
public class ContractFetcherTest {
    private final Map<String, Deque<String[]>> answers = new ConcurrentHashMap<>(); // by uuid: {status, body}
    /**
     * Every request the server handled, as method, path and body joined by spaces. It is
     * synchronized because the server thread adds to it while the test thread reads and clears it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ContractFetcher fetcher;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the serverUrl property and url read the
        // chosen one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Reduces a contract path to its uuid, so /acm/api/policies/u3/contract gives u3. Any
            // other path, such as the key upload, stays whole and so finds no queue.
            String uuid = path.replaceFirst("^/acm/api/policies/([^/]+)/contract$", "$1");
            Deque<String[]> queue = answers.get(uuid);
            // With no queue the answer is 200 with an empty object. A queue gives up its head
            // until one answer is left, and that last answer then repeats for every later call, so
            // the retry queue answers 412 once and 200 from then on.
            String[] answer = queue == null ? new String[] {"200", "{}"} : queue.size() > 1 ? queue.poll() : queue.peek();
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, which is what is written below, not the
            // character count.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set only after start so the chosen port is known; tearDown clears it again.
        System.setProperty("pelmetia.serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
        Account account = preferences.newAccount();
        account.setEmail("jane@example.com");
        preferences.saveAccount(account);
        AppIdBundle bundle = new AppIdBundle();
        bundle.setAppId("6f1c2a4e-9b0d-4c3e-8a57-2d1e0f9b7c41");
        bundle.setUserId("jane@example.com");
        bundle.setAuthorizedDomains(Collections.singleton("127.0.0.1"));
        UserSettingsManager.getInstance(); // made first: making it reloads the stored bundle
        UserSettingsManager.storeAppIdBundle(bundle); // 127.0.0.1 may have the account's credentials
        fetcher = DI.get(ContractFetcher.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("pelmetia.serverUrl");
        server.stop(0);
    }

    @Test
    public void refusalsMapToTheirResults() {
        assertSame(ContractResult.ContractUnauthenticated.INSTANCE, fetch("401", ""));
        assertSame(ContractResult.ContractUnauthenticated.INSTANCE, fetch("403", denied("unauthorized")));
        assertSame(ContractResult.ContractRevoked.INSTANCE, fetch("403", denied("deactivated")));
        assertSame(ContractResult.ContractExpired.INSTANCE, fetch("403", denied("expired")));
        // The reason alone does not decide: with an error name other than
        // UnauthorizedPolicyAccessError, even the reason expired gives ContractError.
        assertSame(ContractResult.ContractError.INSTANCE, fetch("403", "{\"error\":{\"name\":\"OtherError\",\"reason\":\"expired\"}}"));
        // Not every failing status is a server failure: 404 gives ContractError, while 500 gives
        // ContractServerFailure.
        assertSame(ContractResult.ContractError.INSTANCE, fetch("404", "{}"));
        assertSame(ContractResult.ContractServerFailure.INSTANCE, fetch("500", "{}"));
        // A 503 whose error is named CustomerKeyServerError:Offline gives a ContractApiFailure
        // that keeps the parsed error, details included, and the cast below reads an owner name
        // back from it.
        ContractResult cks = fetch("503", "{\"error\":{\"name\":\"CustomerKeyServerError:Offline\",\"message\":\"Key server down\","
                + "\"details\":{\"ownerName\":\"Acme\",\"ownerAdminEmail\":\"admin@acme.example\",\"ownerSupportUrl\":\"https://acme.example/help\"}}}");
        assertEquals("Acme", ((ContractResult.ContractApiFailure) cks).getError().details.ownerName);
    }

    @Test
    public void contractsAreGivenAsTheirKindAllowsAndOnlyToListedHosts() {
        ContractResult plain = fetch("200", "{\"policyId\":\"p1\",\"displayName\":\"Lunch\"}");
        assertEquals("Lunch", ((ContractResult.ContractSuccess) plain).getContract().getDisplayName());
        // A managed contract becomes ManagedContract when the caller is not its owner; for the
        // owner the same kind of contract is a plain ContractSuccess.
        assertTrue(fetch("200", "{\"policyId\":\"p2\",\"isManaged\":true,\"isOwner\":false}") instanceof ContractResult.ManagedContract);
        assertTrue(fetch("200", "{\"policyId\":\"p3\",\"isManaged\":true,\"isOwner\":true}") instanceof ContractResult.ContractSuccess);

        // 412: the device key is uploaded, then the request is made once more.
        answers.put("retry", new ConcurrentLinkedDeque<>(Arrays.asList(
                new String[] {"412", "{}"}, new String[] {"200", "{\"policyId\":\"p4\"}"})));
        // Cleared so that the count below holds only this fetch's traffic.
        requests.clear();
        assertTrue(fetcher.fetchContractByUrl(url("127.0.0.1", "retry")) instanceof ContractResult.ContractSuccess);
        // Three requests: the first contract request answered 412, the key upload, and the second
        // contract request answered 200. The upload path matches no queue, so it gets the default
        // 200 with {}.
        assertEquals(3, requests.size());
        // Only the start of the PEM key is checked, since the test does not fix the key itself; on
        // failure the message shows the request as recorded.
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /accounts/api/appIdBundle/public-key {\"publicKey\":\"-----BEGIN PUBLIC KEY-----"));

        // A host that is not an authorized domain gets no request and no credentials.
        requests.clear();
        // localhost reaches the same server but is not among the bundle's authorized domains, so
        // the fetcher sends nothing and reports ContractUnauthenticated.
        assertSame(ContractResult.ContractUnauthenticated.INSTANCE, fetcher.fetchContractByUrl(url("localhost", "elsewhere")));
        assertEquals(Collections.emptyList(), requests);
    }

    private ContractResult fetch(String status, String body) {
        // Names answers u0, u1 and so on from the number of queued uuids, so every call in a test
        // gets an answer of its own.
        String uuid = "u" + answers.size();
        answers.put(uuid, new ConcurrentLinkedDeque<>(Collections.singletonList(new String[] {status, body})));
        return fetcher.fetchContractByUrl(url("127.0.0.1", uuid));
    }

    private String url(String host, String uuid) {
        // The host part lets a test aim at a name outside the authorized domains while still
        // reaching the same port and the path the handler's pattern expects.
        return "http://" + host + ":" + server.getAddress().getPort() + "/acm/api/policies/" + uuid + "/contract";
    }

    private static String denied(String reason) {
        // The body of a policy-access refusal; its reason chooses between ContractUnauthenticated,
        // ContractRevoked and ContractExpired.
        return "{\"error\":{\"name\":\"UnauthorizedPolicyAccessError\",\"reason\":\"" + reason + "\"}}";
    }
}
