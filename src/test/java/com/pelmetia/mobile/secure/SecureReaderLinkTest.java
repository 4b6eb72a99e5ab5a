/*
 * Tests that the reader link parser turns a reader URL into either a message link or a contract
 * link, and that a URL built by the message link builder parses back. Message fields are accepted
 * in the query or in the fragment, and dropping the version, key or metadata URL makes the parser
 * return null. The builder test sets the secure host system property and resets cached process
 * state before building. tearDown clears that property so later tests build against the default
 * host.
 */
package com.pelmetia.mobile.secure;

import com.pelmetia.mobile.template.CampaignDataExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecureReaderLinkTest {
    /**
     * Version, percent-encoded metadata URL, key and iv, joined like a query string. The null
     * cases below each strip one pair from this string.
     */
    private static final String FIELDS = "v=3.0.0&d=https%3A%2F%2Fstore.example%2Fm%2F1&dk=a2V5&di=aXY%3D";
    private static final String READER = "https://reader.example/start/";

    @After
    public void tearDown() {
        System.clearProperty("pelmetia.secureHost");
    }

    @Test
    public void messageLinksNeedVersionMetadataAndKeyContractLinksTheirUrl() {
        // The same fields parse whether they follow campaign parameters in the fragment or form
        // the whole query.
        for (String link : new String[] {READER + "?c=1&t=2#" + FIELDS, READER + "?" + FIELDS}) {
            assertMessageLink("3.0.0", (SecureMessageLink) SecureReaderLink.parser.parse(link));
        }
        String contractUrl = "https://acm.example/api/policies/u1/contract";
        assertEquals(contractUrl, ((ContractLink) SecureReaderLink.parser.parse(
                READER + "#p=https%3A%2F%2Facm.example%2Fapi%2Fpolicies%2Fu1%2Fcontract")).getPolicyURL());
        // A p value that is not an https URL is its Base64 form.
        assertEquals(contractUrl, ((ContractLink) SecureReaderLink.parser.parse(
                READER + "?p=aHR0cHM6Ly9hY20uZXhhbXBsZS9hcGkvcG9saWNpZXMvdTEvY29udHJhY3Q=")).getPolicyURL());

        assertNull(SecureReaderLink.parser.parse(READER + "#" + FIELDS.replace("v=3.0.0&", "")));
        assertNull(SecureReaderLink.parser.parse(READER + "#" + FIELDS.replace("&dk=a2V5", "")));
        // The regex removes the metadata URL pair only: "dk=" does not match "d=", and the first
        // "d=" is the metadata pair, which precedes dk and di.
        assertNull(SecureReaderLink.parser.parse(READER + "#" + FIELDS.replaceFirst("d=[^&]*&", "")));
        assertNull(SecureReaderLink.parser.parse("not a link at all"));
        assertNull(SecureReaderLink.parser.parse(null));
        assertNull(SecureMessageLink.parse(null));
    }

    @Test
    public void aBuiltLinkKeepsTheReadersPortAndParsesBack() throws Exception {
        // A host with a port. The assertion below shows the port is kept and https and the /start/
        // path are added.
        System.setProperty("pelmetia.secureHost", "127.0.0.1:8080");
        com.pelmetia.mobile.setup.MailServers.startNewProcess(); // no secure apps URL cached by an earlier test

        String url = SecureMessageLink.builder()
                .setMetadataUrl("https://store.example/m/1")
                .setMetadataKey("a2V5")
                .setMetadataIv("aXY=")
                .setCampaign(new CampaignDataExtractor.CampaignData("camp", "tpl"))
                .toUrl();

        assertTrue(url, url.startsWith("https://127.0.0.1:8080/start/?c=camp&t=tpl#"));
        // The version is 2.0.0 here, not the 3.0.0 carried by FIELDS, so a built link's version
        // comes from the builder rather than from any input.
        assertMessageLink("2.0.0", (SecureMessageLink) SecureReaderLink.parser.parse(url));
    }

    /**
     * Checks the four fields that every accepted message link here must carry.
     */
    private static void assertMessageLink(String version, SecureMessageLink link) {
        assertEquals(version, link.getVersion());
        assertEquals("https://store.example/m/1", link.getMetadataUrl());
        assertEquals("a2V5", link.getMetadataKey());
        assertEquals("aXY=", link.getMetadataIv());
    }
}
