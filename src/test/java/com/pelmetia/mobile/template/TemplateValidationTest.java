/*
 * Serves template variants over a local HTTP server and checks what
 * TemplateManager.downloadAndStore does with each. It returns false and keeps what was stored for
 * each malformed one, and returns true for the valid one. TemplateLoader.extractCampaignData then
 * reads its ids from whatever template is stored. serve maps a URL path to a body in the shared
 * map, and the handler answers each request from that map, so serve must register a path before
 * its URL is downloaded.
 */
package com.pelmetia.mobile.template;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A downloaded invitation template is stored only when valid; the stored one gives the campaign. */
@RunWith(RobolectricTestRunner.class)
public class TemplateValidationTest {
    /**
     * Concurrent, because the test thread writes it and the server's own thread reads it.
     */
    private final Map<String, String> templates = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and serve reads the chosen one back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = templates.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void onlyAValidTemplateIsStoredAndGivesItsCampaignAndTemplateIds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TemplateManager manager = TemplateManager.create(app);
        TemplateLoader loader = TemplateLoader.create(app);
        // This is a relative path resolved against the working directory, so the test expects to
        // run from the project root.
        String valid = new String(Files.readAllBytes(
                Paths.get("stubs/host/backend/files/templates/invitation.mustache")), StandardCharsets.UTF_8);
        assertCampaign("default", "default", loader.extractCampaignData()); // the bundled one

        assertFalse(manager.downloadAndStore(serve("no-link", valid.replace("{{rcaLink}}", "https://reader.example/"))));
        // Emptying the campaign marker here, or in the next line cutting the template marker down
        // to its bare prefix, leaves no id. The valid markers campaign-id-local-backend and
        // template-id-invitation-2 yield local-backend and invitation-2, as checked further down.
        assertFalse(manager.downloadAndStore(serve("no-campaign", valid.replace("campaign-id-local-backend", ""))));
        assertFalse(manager.downloadAndStore(serve("no-template", valid.replace("template-id-invitation-2", "template-id-"))));
        // Markup placed ahead of the markers gets an otherwise valid template refused, so the ids
        // must open the template.
        assertFalse(manager.downloadAndStore(serve("ids-not-first", "<p>Hello</p>" + valid)));
        assertCampaign("default", "default", loader.extractCampaignData());

        assertTrue(manager.downloadAndStore(serve("valid", valid)));
        assertCampaign("local-backend", "invitation-2", loader.extractCampaignData());

        // A template that does not compile is refused like the others, and the valid one stays.
        assertFalse(manager.downloadAndStore(serve("broken", valid.replace("{{/welcomeMessage}}", ""))));
        assertCampaign("local-backend", "invitation-2", loader.extractCampaignData());
    }

    private String serve(String name, String template) {
        templates.put("/" + name, template);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void assertCampaign(String campaignId, String templateId, CampaignDataExtractor.CampaignData data) {
        assertEquals(campaignId, data.campaignId);
        assertEquals(templateId, data.templateId);
    }
}
