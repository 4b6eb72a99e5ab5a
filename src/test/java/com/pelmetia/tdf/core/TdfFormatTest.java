/*
 * Checks TDF documents written by TdfWriter and ReferenceTdfWriter and read by TdfReader. A writer
 * reused for a second payload, and the reference document sharing its params, must each use a
 * nonce of their own. The second payload must decrypt with the writer's key, and a document type
 * declaration must make TdfReader.parse throw InvalidTdfXmlException. The helpers pull an
 * element's text with a regex and take the first 12 decoded bytes as the nonce.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.InvalidTdfXmlException;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The TDF documents of a secure message: as the send writes them and as the reader parses them. */
public class TdfFormatTest {
    private static final String CONTRACT = "https://acm.example/api/policies/u1/contract";

    @Test
    public void gcmNeverEncryptsTwiceUnderOneKeyAndNonceAndReadsBack() throws Exception {
        TdfWriter writer = TdfWriter.createGcm().setRemoteStoredKeyUri(CONTRACT);
        String first = writer.setPayload(ByteString.encodeUtf8("<p>One</p>")).toXml();
        String second = writer.setPayload(ByteString.encodeUtf8("<p>Two</p>")).toXml();
        // The send wraps the body key with the same params as the contract's body.
        String wrapped = ReferenceTdfWriter.createGcm(writer.getAesParams()).setFilename("Lunch")
                .setRemoteStoredKeyUri(CONTRACT).setPayloadUri("https://store.example/p")
                .setPayloadAesParams(CipherParams.newGcmParams()).toXml();

        // Three distinct nonces give a set of size 3, and any reuse between the two payloads or
        // the wrapped key makes it smaller.
        assertEquals(3, new HashSet<>(Arrays.asList(nonce(first, "Base64BinaryPayload"),
                nonce(second, "Base64BinaryPayload"), nonce(wrapped, "KeyValue"))).size());
        assertEquals("<p>Two</p>", TdfReader.parse(second).decrypt(writer.getAesParams().getKeyByteString()).utf8());
    }

    @Test
    public void aDocumentTypeDeclarationIsRefused() throws Exception {
        String xml = TdfWriter.createGcm().setRemoteStoredKeyUri(CONTRACT).setPayload(ByteString.encodeUtf8("x")).toXml();
        try {
            TdfReader.parse(xml.replaceFirst("\\?>", "?><!DOCTYPE tdf:TrustedDataObject>"));
            fail("a document type declaration was read");
        } catch (InvalidTdfXmlException expected) {
            // refused before the parser sees it
        }
    }

    private static ByteString nonce(String xml, String element) {
        // Assumes the nonce is the first 12 bytes of the Base64 content; content shorter than that
        // makes substring throw.
        return ByteString.decodeBase64(text(xml, element)).substring(0, 12);
    }

    private static String text(String xml, String element) {
        // Captures the first such element's text up to the next '<', and allows attributes on the
        // tag.
        Matcher matcher = Pattern.compile("<tdf:" + element + "[^>]*>([^<]+)<").matcher(xml);
        if (!matcher.find()) {
            throw new AssertionError("No " + element + " in " + xml);
        }
        return matcher.group(1);
    }
}
