/*
 * Runs SecureSender.send against a PolicyService stub whose createPolicy records the Policy it
 * receives and then throws, which ends the send at that call. The recorded policy is converted
 * with JacksonConverter and parsed back as a JSON tree, so the assertions see the body as it would
 * be serialized. Every other service method throws AssertionError, so a send that calls any of
 * them before createPolicy fails the test. Each check varies only the SecurityOptions and the list
 * of enabled features passed to the sender.
 */
package com.pelmetia.mobile.secure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelmetia.mobile.api.JacksonConverter;
import com.pelmetia.mobile.api.PolicyService;
import com.pelmetia.mobile.api.dto.Policy;
import com.pelmetia.mobile.api.dto.PolicyCreateResponse;
import com.pelmetia.mobile.api.dto.PolicyForward;
import com.pelmetia.mobile.api.dto.PolicyForwardResponse;
import com.pelmetia.mobile.api.dto.PolicyKeyFactory;
import com.pelmetia.mobile.api.dto.SearchKeyResponse;
import com.pelmetia.mobile.api.dto.SecurityOptions;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.mobile.template.CampaignDataExtractor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The policy body a secure send posts, from the security options and the allowed features. */
public class SecureSenderPolicyTest {
    /**
     * All features enabled. Its order matters for the expected authorization arrays, which keep
     * this order minus the denied features.
     */
    private static final List<String> ALL = Arrays.asList("expiration", "forward", "print", "copy");
    /**
     * A fixed UTC instant, so the serialized end can be compared exactly.
     */
    private static final DateTime END = new DateTime(2031, 5, 1, 12, 0, DateTimeZone.UTC);

    @Test
    public void theOptionsGiveTheAuthorizationsAndTheEnd() throws Exception {
        SecurityOptions noForwardOneWeek = new SecurityOptions();
        noForwardOneWeek.setDisableForwarding(true);
        // Only the date argument is asserted on. The other arguments are passed unchanged
        // throughout.
        noForwardOneWeek.setExpirationDateProperties(END, 1, 2, "1 week");
        JsonNode policy = postedPolicy(noForwardOneWeek, ALL).get("simplePolicy");
        assertEquals("[\"print\",\"copy\"]", policy.get("authorizations").toString());
        // Millis are compared so that the check does not depend on how the zone is written.
        assertEquals(END.getMillis(), DateTime.parse(policy.get("activeEnd").asText()).getMillis());
        // An end picked in another zone goes in UTC, in the service's format.
        noForwardOneWeek.setExpirationDateProperties(END.withZone(DateTimeZone.forOffsetHours(2)), 1, 2, "1 week");
        // 14:00 at +02:00 is the same instant as END, and it is posted as 12:00 UTC with
        // milliseconds and a Z suffix.
        assertEquals("2031-05-01T12:00:00.000Z", postedPolicy(noForwardOneWeek, ALL).get("simplePolicy").get("activeEnd").asText());

        // Expiration turned off again, printing disabled: no end; "expiration" is never an authorization.
        noForwardOneWeek.clearExpirationDateProperties();
        noForwardOneWeek.setDisableForwarding(false);
        noForwardOneWeek.setDisablePrinting(true);
        policy = postedPolicy(noForwardOneWeek, ALL).get("simplePolicy");
        assertEquals("[\"forward\",\"copy\"]", policy.get("authorizations").toString());
        // The activeEnd field is still present, with a JSON null value.
        assertTrue(policy.get("activeEnd").isNull());

        // Without the policy permission forwarding cannot be granted; without options the defaults go.
        assertEquals("[\"print\",\"copy\"]", postedPolicy(new SecurityOptions(), Arrays.asList("print", "copy"))
                .get("simplePolicy").get("authorizations").toString());
        // With null options every feature except expiration is granted, but in the order forward,
        // copy, print. This differs from ALL's order, so defaults are not taken from the allowed
        // list.
        assertEquals("[\"forward\",\"copy\",\"print\"]", postedPolicy(null, ALL)
                .get("simplePolicy").get("authorizations").toString());
    }

    /**
     * Returns the first policy posted by a send with the given options and enabled features. If
     * createPolicy is never reached, posted is empty and get(0) throws, which fails the calling
     * test.
     */
    private static JsonNode postedPolicy(SecurityOptions options, List<String> allowed) throws Exception {
        List<Policy> posted = new ArrayList<>();
        SecureSender sender = new SecureSender(new PolicyService() {
            @Override public SearchKeyResponse getSearchKey(String authorization) { throw new AssertionError(); }
            @Override public PolicyForwardResponse.List forwardPolicy(String authorization, PolicyForward body) { throw new AssertionError(); }
            @Override public Response updatePolicy(String authorization, String policyId, Policy body) { throw new AssertionError(); }
            @Override public PolicyCreateResponse createPolicy(String authorization, Policy body) {
                posted.add(body);
                // Thrown to stop the send right after the policy is captured. It is caught below.
                throw new IllegalStateException("posted");
            }
        }, null, null, null, PolicyKeyFactory.getInstance(), new JsonMapper());
        try {
            // All recipients and the message content are set so that send gets as far as creating
            // the policy. Only options and the enabled features change between calls.
            sender.setPelmetiaAuthHeader("Pelmetia [[\"app\",\"jane@example.com\"]]")
                    .setSubject("Lunch")
                    .setOwner("jane@example.com")
                    .setSenderEmail("jane@example.com")
                    .setEmailUsers(Arrays.asList("bob@example.com", "carol@example.com"))
                    .setEmailUsersNonBcc(new HashSet<>(Collections.singletonList("bob@example.com")))
                    .setSecurityOptions(options)
                    .setEnabledSecurityOptions(new ArrayList<>(allowed))
                    .setBody("<p>At noon.</p>")
                    .setAttachments(Collections.<Attachment>emptyList())
                    .setCampaignData(new CampaignDataExtractor.CampaignData("camp", "tpl"))
                    .setUseV3(true)
                    .send();
        } catch (IllegalStateException expected) {
            // the server call is where the policy leaves the app
        }
        // The captured Policy is serialized to bytes with the converter, then read back with a
        // plain ObjectMapper so the tests can inspect fields by name.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new JacksonConverter().toBody(posted.get(0)).writeTo(body);
        return new ObjectMapper().readTree(body.toByteArray());
    }
}
