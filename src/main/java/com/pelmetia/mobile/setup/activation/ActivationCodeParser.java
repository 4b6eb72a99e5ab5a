package com.pelmetia.mobile.setup.activation;

import android.net.Uri;

import okio.ByteString;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads data from activation email message to find activation code or activation link.
 */
public class ActivationCodeParser {
    /**
     * Returns the activation code from the email, or the link id of the activation link if there is no code.
     */
    public String parseActivation(String html) {
        // Tries the activation code first and falls back to the link. Returns null when the
        // message has neither.
        Document document = Jsoup.parse(html);

        String decodedToken = readCodeFromPage(document);

        if (decodedToken == null) {
            decodedToken = readLinkFromPage(document);
        }

        return decodedToken;
    }

    /**
     * Reads the base64 encoded activation code element of the message.
     */
    private String readCodeFromPage(Document document) {
        String decodedToken = null;

        // Matches the element by id first, then by name attribute. Either form of the message is
        // accepted.
        Element pelmetiaCodeNode = document.select("div#pelmetia-activation-code").first();
        if (pelmetiaCodeNode == null) {
            pelmetiaCodeNode = document.select("div[name=pelmetia-activation-code]").first();
        }

        if (pelmetiaCodeNode != null) {
            String base64Token = pelmetiaCodeNode.text().trim();
            // decodeBase64 returns null for text that is not valid Base64. In that case no code is
            // taken, and the link is tried instead.
            ByteString decodedBytes = ByteString.decodeBase64(base64Token);

            if (decodedBytes != null) {
                decodedToken = decodedBytes.utf8();
            }
        }

        return decodedToken;
    }

    /**
     * Reads the link id of the activation link in the message.
     */
    private String readLinkFromPage(Document document) {
        String linkId = null;

        // Only an anchor with this exact id is used. Other links in the message are ignored.
        Element linkNode = document.select("a#pelmetia-activation").first();
        if (linkNode != null) {
            String href = linkNode.attr("href");
            linkId = extractLinkId(href);
        }

        return linkId;
    }

    /**
     * Returns null when the link has no linkId query parameter.
     */
    private String extractLinkId(String href) {
        return Uri.parse(href).getQueryParameter("linkId");
    }
}
