/*
 * Tests the integrity check that SecureStatusFactory builds from a parsed MIME message and a
 * policy contract. The check compares the message subject with the contract's display name and the
 * From address with its sentFrom. Each case builds a minimal raw message, runs the check, and
 * reports both failure flags as a string. It also asserts that the overall failed state is exactly
 * their logical OR.
 */
package com.pelmetia.mobile.secure;

import com.melletix.k9.mail.internet.MimeMessage;
import com.pelmetia.mobile.api.dto.Contract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SecureStatusFactoryTest {

    @Test
    public void theSubjectAndSenderMustMatchThePolicy() throws Exception {
        // [subject failed, sender failed] for: matching; changed subject; changed sender;
        // case differs; no sender in the message; a policy that names no sender (V2 sends).
        assertEquals("false false", check("Lunch", "From: Bob <bob@example.com>", "bob@example.com"));
        assertEquals("true false", check("Dinner", "From: Bob <bob@example.com>", "bob@example.com"));
        assertEquals("false true", check("Lunch", "From: Bob <mallory@example.com>", "bob@example.com"));
        // A lowercase subject fails against "Lunch", so the subject comparison is case-sensitive.
        // A bare address with no display name still passes the sender check.
        assertEquals("true false", check("lunch", "From: bob@example.com", "bob@example.com"));
        assertEquals("false true", check("Lunch", "To: jane@example.com", "bob@example.com"));
        // With no sentFrom on the contract, any sender passes.
        assertEquals("false false", check("Lunch", "From: mallory@example.com", null));
    }

    private static String check(String subject, String header, String sentFrom) throws Exception {
        // Headers and body are separated by a blank CRLF line, as MIME requires. Each case
        // supplies a single header, either From or To.
        String source = header + "\r\nSubject: " + subject + "\r\n\r\nBody\r\n";
        MimeMessage message = MimeMessage.parseMimeMessage(
                new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        Contract contract = new Contract();
        contract.setPolicyId("p1");
        // The display name is what the subject is compared with.
        contract.setDisplayName("Lunch");
        contract.setSentFrom(sentFrom);
        IntegrityCheckResult result = SecureStatusFactory.create().buildStatus(message, contract);
        // isFailed must agree with the two flags in every case, so no other condition may set it
        // here.
        assertEquals(result.getSubjectCheckFailed() || result.getSenderCheckFailed(), result.isFailed());
        return result.getSubjectCheckFailed() + " " + result.getSenderCheckFailed();
    }
}
