/*
 * Checks ActivationCodeParser.parseActivation on HTML snippets: a valid Base64 code in an element
 * with the code id or name comes first, and failing that the linkId from the activation anchor is
 * returned.
 */
package com.pelmetia.mobile.setup.activation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ActivationCodeParserTest {
    /**
     * The anchor carries the activation id, and its href holds linkId with the ampersand escaped
     * as HTML escapes it.
     */
    private static final String LINK =
            "<a id=\"pelmetia-activation\" href=\"https://accounts.example/email-activation?linkId=link-1&amp;appId=a\">Activate</a>";

    private final ActivationCodeParser parser = new ActivationCodeParser();

    @Test
    public void theCodeComesFirstThenTheLinksId() {
        // "code-1" in Base64, by id and by name; the link's id where there is no valid code.
        assertEquals("code-1", parser.parseActivation("<div id=\"pelmetia-activation-code\">Y29kZS0x</div>" + LINK));
        // Spaces around the code inside the element are accepted.
        assertEquals("code-1", parser.parseActivation("<div name=\"pelmetia-activation-code\"> Y29kZS0x </div>"));
        assertEquals("link-1", parser.parseActivation("<div id=\"pelmetia-activation-code\">not base64!</div>" + LINK));
        assertEquals("link-1", parser.parseActivation(LINK));
        // An anchor without the activation id yields null, even though its href has a linkId.
        assertNull(parser.parseActivation("<a href=\"https://accounts.example/email-activation?linkId=x\">Activate</a>"));
    }
}
