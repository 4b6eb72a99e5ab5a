/*
 * Detects armored protected-message blocks in an HTML email body and turns them into a
 * SecureMessageContent, or into a shared empty NonSecureContent when the body has none or any step
 * fails. parse runs a quick regex check, then builds a one-use parser whose parseDocument walks
 * the jsoup tree. It finds the pre blocks and reads metadata and search tokens from the element
 * after their container. It then decodes and parses each block's TDF and swaps the secure block
 * for a placeholder div. A visitor then decides whether visible text precedes the placeholder,
 * which sets whether the whole body is secure and whether the remaining body HTML is kept.
 */
package com.pelmetia.mobile.secure;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.analytics.events.ClientErrorEvent;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.tdf.core.TdfReader;
import com.pelmetia.tdf.core.exception.InvalidTdfXmlException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 *
 * Parser for secure messages contained within emails.
 *
 **/
public class SecureMessageParser
{
    /**
     * Group 1 captures the entry index digits. Because of the \s* between words, any amount of
     * whitespace, including none, may separate them.
     */
    private static final Pattern TDF_HEADER_PATTERN = Pattern.compile("---\\s*START\\s*PROTECTED\\s*MESSAGE\\s*TDF\\s*([0-9]+)\\s*---");

    /**
     * Group 1 is the index and group 2 the base64 payload: letters, digits, '+', '/' and
     * whitespace, ending in at most two '=' characters before the END marker.
     */
    private final static Pattern ARMORED_PATTERN = Pattern.compile("---\\s*START\\s*PROTECTED\\s*MESSAGE\\s*TDF\\s*([0-9]+)\\s*---\\s*([a-zA-Z0-9+\\/\\s]+={0,2})\\s*---\\s*END\\s*PROTECTED\\s*MESSAGE\\s*---");

    private final static Pattern MESSAGE_ID_PATTERN = Pattern.compile(SecurePatterns.POLICY_UUID_REGEX);

    /**
     * The token group allows only letters, digits, '+' and whitespace. The marker is the one the
     * container template writes and the selector in parseMetadata looks for.
     */
    private static final Pattern SEARCH_TOKENS_PATTERN = Pattern
            .compile("---\\s*START\\s*PELMETIA\\s*SEARCH\\s*TOKENS\\s*---\\s*([a-zA-Z0-9+\\s]+)\\s*---\\s*END\\s*PELMETIA\\s*SEARCH\\s*TOKENS\\s*---");

    /**
     * A single shared instance, returned for every non-secure or failed parse.
     */
    private static final NonSecureContent EMPTY_RESULT = new NonSecureContent();

    /**
     * Set from metadata before entries are parsed, and the first entry reuses it.
     */
    private String messageId;

    private SecureMessageLink remoteContentLink;

    /**
     * Assigned only once every block has parsed, and buildEmbedPlaceholder reads its first item.
     */
    private SecureMessageEntryList entries;

    /**
     * Armored secure content as found in the message.
     */
    private String armoredContent;

    /**
     * True when non-blank text precedes the secure payload, i.e. the secure message is embedded
     * in a larger message.
     */
    private boolean hasEmbeddedMarker;

    /**
     * The body of the message with the secure payload replaced by a placeholder. Only set if the
     * message is determined to be an embedded message.
     */
    private String bodyHtml;

    private String searchTokens;

    private SecureMessageParser()
    {}

    /**
     * Any exception thrown while parsing is logged and turned into the empty result, so none
     * reaches the caller. When the payload is the only visible content, wholeBodySecure is true
     * and bodyHtml stays null.
     */
    public static SecureContentInfo parse(String content)
    {
        if (!isProtectedMessage(content))
        {
            return EMPTY_RESULT;
        }

        try
        {
            final SecureMessageParser parser = new SecureMessageParser();
            if (!parser.parseDocument(content))
            {
                return EMPTY_RESULT;
            }

            final boolean wholeBodySecure = !parser.hasEmbeddedMarker;

            return new SecureMessageContent(wholeBodySecure, parser.bodyHtml, parser.messageId, parser.remoteContentLink,
                    parser.armoredContent, parser.entries, parser.searchTokens);
        }
        catch (Exception e)
        {
            CrashReporter.getInstance().logException(e);
            return EMPTY_RESULT;
        }
    }

    /**
     * Null counts as not protected. Otherwise the header marker only has to appear somewhere in
     * the text.
     */
    private static boolean isProtectedMessage(String emailContent)
    {
        if (emailContent == null)
        {
            return false;
        }

        return TDF_HEADER_PATTERN.matcher(emailContent).find();
    }

    private boolean parseDocument(String content)
    {
        Document document = org.jsoup.Jsoup.parse(content);

        // The selector needs single spaces between the marker words, while the header regex
        // accepts any whitespace, so text that passed isProtectedMessage can still stop here.
        Elements preTags = document
                .select("pre:matches(--- START PROTECTED MESSAGE TDF )");
        if (preTags.isEmpty())
        {
            return false;
        }

        // The first block's parent is taken as the entries container, and its own parent is the
        // whole secure block that is later cut out.
        Element entriesParent = preTags.first().parent();
        if (entriesParent == null)
        {
            return false;
        }

        Element secureBlock = entriesParent.parent();
        if (secureBlock == null)
        {
            return false;
        }

        // Metadata is read before entries because the first entry takes its message id from it.
        if (!parseMetadata(entriesParent))
        {
            return false;
        }

        if (!parseEntries(preTags))
        {
            return false;
        }

        // The armored HTML is captured before replacement, which removes the block from the
        // document.
        this.armoredContent = secureBlock.outerHtml();
        Element embedSpot = replaceWithPlaceholder(secureBlock);
        this.hasEmbeddedMarker = markEmbedded(document, embedSpot);
        if (this.hasEmbeddedMarker)
        {
            this.bodyHtml = document.body().html();
        }
        return true;
    }

    /**
     * The metadata must be the element right after the entries container, and without that sibling
     * the parse fails. Search tokens are optional and never affect the result.
     */
    private boolean parseMetadata(Element element)
    {
        final Element metadata = element.nextElementSibling();
        if (metadata == null)
        {
            return false;
        }

        final Element rawTokens = metadata.select("pre:matches(--- START PELMETIA SEARCH TOKENS ---)").first();
        if (rawTokens != null)
        {
            readSearchTokens(rawTokens);
        }

        // The "pelmetia metadata:" form wins; the "message id:" form is used only when it is absent.
        final Element metadataPre = metadata.select("pre:matches((?i)pelmetia metadata:)").first();
        if (null != metadataPre)
        {
            return parseMetadataJson(metadataPre);
        }

        return parseMessageIdElement(metadata);
    }

    private void readSearchTokens(Element rawTokens)
    {
        String tokens = rawTokens.text();
        Matcher matcher = SEARCH_TOKENS_PATTERN.matcher(tokens);
        if (matcher.find())
        {
            // Trimming drops leading and trailing whitespace but keeps the spacing between tokens.
            this.searchTokens = matcher.group(1).trim();
        }
    }

    private boolean parseMetadataJson(Element metadata)
    {
        // The parse succeeds only with exactly two parts. For example, "Pelmetia Metadata: abc"
        // gives ["", " abc"]. A second marker, or nothing after the marker (trailing empties are
        // dropped), gives a different length and fails.
        String[] metadataTokens = metadata.text().split("(?i)pelmetia metadata:");
        if (metadataTokens.length == 2 && metadataTokens[1] != null)
        {
            String metadataJson = com.melletix.k9.mail.filter.Base64.decode(metadataTokens[1]);
            SecureMetadata secureMetadata;
            // Malformed or unmappable JSON fails quietly, while any other IOException is logged
            // before failing.
            try
            {
                secureMetadata = new JsonMapper().fromJson(metadataJson, SecureMetadata.class);
            }
            catch (JsonParseException | JsonMappingException e)
            {
                return false;
            }
            catch (IOException e)
            {
                CrashReporter.getInstance().logException(e);
                return false;
            }

            this.messageId = secureMetadata.getMessageId();
            this.remoteContentLink = SecureMessageLink.parse(secureMetadata.getRemoteContentLink());
            return true;
        }

        return false;
    }

    private boolean parseMessageIdElement(Element metaContent)
    {
        final Element messageIdPre = metaContent.select("pre:matches((?i)message id:)").first();
        if (null != messageIdPre)
        {
            return parseMessageId(messageIdPre.text());
        }
        else
        {
            return false;
        }
    }

    /**
     * Takes the first substring matching the policy UUID pattern anywhere in the text, for example
     * after the "message id:" label.
     */
    private boolean parseMessageId(String metadata)
    {
        Matcher matcher = MESSAGE_ID_PATTERN.matcher(metadata);
        if (!matcher.find())
        {
            return false;
        }

        this.messageId = matcher.group();
        return true;
    }

    /**
     * All-or-nothing: a block with no index, no payload, an unparseable TDF or an empty message id
     * fails the whole parse and leaves entries unset. Entries keep document order, and each
     * header's index is stored as read, not checked against position.
     */
    private boolean parseEntries(Elements preTags)
    {
        SecureMessageEntryList parsedEntries = new SecureMessageEntryList();

        for (Element preTag : preTags)
        {
            final String contentForMessage = preTag.text();
            final Integer entryIndex = parseEntryIndex(contentForMessage);
            if (entryIndex == null)
            {
                return false;
            }

            final String entryBase64 = extractEntryContent(contentForMessage);
            if (entryBase64 == null)
            {
                return false;
            }

            final String tdfXml = com.melletix.k9.mail.filter.Base64.decode(entryBase64);
            final TdfReader tdfReader = parseTdf(tdfXml);
            if (tdfReader == null)
            {
                return false;
            }

            final String messageId;
            if (parsedEntries.isEmpty())
            {
                /*
                 * The message Id is pulled out of the metadata for the first entry.
                 */
                messageId = this.messageId;
            }
            else
            {
                /*
                 * Every further entry takes its messageId from the remote URI within the TDF.
                 */
                messageId = RegexMatcher.extractFirstMatch(tdfReader.getRemoteUri());
            }

            if (android.text.TextUtils.isEmpty(messageId))
            {
                return false;
            }

            parsedEntries.add(new SecureMessage(entryIndex, tdfXml, messageId, tdfReader));
        }

        entries = parsedEntries;
        return true;
    }

    /**
     * Invalid TDF XML is also tracked as a client error event tagged with the metadata message id,
     * while any other exception is only logged. Both cases return null.
     */
    private TdfReader parseTdf(String tdfXml)
    {
        try
        {
            return TdfReader.parse(tdfXml);
        }
        catch (InvalidTdfXmlException e)
        {
            Analytics.getInstance().track(new ClientErrorEvent("tdf_parsing_error", e, messageId));
            CrashReporter.getInstance().logException(e);
            return null;
        }
        catch (Exception e)
        {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Returns null if no header appears or the digits overflow an int, as with "TDF 99999999999".
     */
    private Integer parseEntryIndex(String contentForMessage)
    {
        Matcher headerMatcher = TDF_HEADER_PATTERN.matcher(contentForMessage);
        if (headerMatcher.find())
        {
            try
            {
                return Integer.valueOf(headerMatcher.group(1));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns null unless a full START-to-END block with allowed payload characters is present.
     */
    private String extractEntryContent(String contentForMessage)
    {
        Matcher armoredMatcher = ARMORED_PATTERN.matcher(contentForMessage);
        if (!armoredMatcher.find())
        {
            return null;
        }

        return armoredMatcher.group(2);
    }

    /**
     * Depends on parseEntries having set entries, with the first entry supplying data-message-id.
     */
    private String buildEmbedPlaceholder()
    {
        return String.format(
                "<div class=\"pelmetia-embedded-secure-message\" data-message-id=\"%s\"></div>",
                Integer.toString(entries.get(0).getMessageId())
        );
    }

    /**
     * wrap makes the placeholder div the block's new parent, so removing the block leaves an empty
     * div in its place, and that div is returned.
     */
    private Element replaceWithPlaceholder(Element contents)
    {
        contents.wrap(buildEmbedPlaceholder());
        Element placeholder = contents.parent();
        contents.remove();

        return placeholder;
    }

    /**
     * The temporary class lets the visitor recognise the placeholder during the walk, and removing
     * it afterwards keeps it out of bodyHtml. For example, "Hi," before the block reports text,
     * while whitespace alone does not.
     */
    private boolean markEmbedded(Document document, Element subject)
    {
        subject.addClass("pelmetia-vsec");
        EmbedMarkerVisitor visitor = new EmbedMarkerVisitor();
        document.body().traverse(visitor);
        subject.removeClass("pelmetia-vsec");

        return visitor.hasFoundText();
    }

    /**
     * Walks the body until it reaches the marked element and records whether any non-blank text
     * appears before it. Nothing after the marked element is examined.
     */
    static class EmbedMarkerVisitor implements org.jsoup.select.NodeVisitor
    {
        private boolean inMarker;
        private boolean foundText;

        EmbedMarkerVisitor()
        {
            this.inMarker = false;
            this.foundText = false;
        }

        public boolean hasFoundText()
        {
            return this.foundText;
        }

        @Override
        public void head(org.jsoup.nodes.Node node, int depth)
        {
            // Once the marker is reached or text is seen, later nodes cannot change the answer.
            if (inMarker || foundText)
            {
                return;
            }

            // This is a substring test on the class attribute, so it still matches when other
            // classes are present, as on the placeholder div.
            if (node.attr("class").contains("pelmetia-vsec"))
            {
                inMarker = true;
                return;
            }

            boolean isString = (node instanceof org.jsoup.nodes.TextNode);
            // Whitespace-only text nodes, such as indentation between tags, do not count.
            if (isString && !((org.jsoup.nodes.TextNode) node).text().trim().isEmpty())
            {
                foundText = true;
            }
        }

        @Override
        public void tail(org.jsoup.nodes.Node node, int depth)
        {
        }
    }
}
