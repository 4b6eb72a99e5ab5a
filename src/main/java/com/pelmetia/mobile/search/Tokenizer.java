package com.pelmetia.mobile.search;

import com.pelmetia.mobile.common.Validation;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizer is solely responsible for splitting an input string into tokens and
 * segmenting Japanese strings into subtokens.
 * <p>
 * The normalized input string is matched against a pattern of unicode word characters,
 * and each matched substring is split by script and collected into a HashSet.
 */
class Tokenizer {

    private final Pattern wordPattern;
    private final JapaneseSegmenter japanese;

    public static Tokenizer create() {
        return new Tokenizer();
    }

    private Tokenizer() {

        // - This pattern accepts all unicode letters ( \p{L} ), including Japanese, Mandarin, Korean, Cyrillic glyphs.
        // - It also accepts number characters ( \p{Nl} & \p{Nd} ), plus connector punctuation such as the underscore ( \p{Pc} ).
        // - Finally it accepts combining marks ( \p{M} ).
        // CHECKSTYLE: NEW OBJECT
        wordPattern = Pattern.compile("[\\p{L}\\p{Nl}\\p{Nd}\\p{Pc}\\p{M}]+");
        // CHECKSTYLE: END NEW OBJECT

        // CHECKSTYLE: NEW OBJECT
        japanese = new JapaneseSegmenter();
        // CHECKSTYLE: END NEW OBJECT
    }


    /**
     * Returns a set, so order is undefined and repeated words appear once. Input with no word
     * characters gives an empty set.
     */
    public Set<String> tokenize(String input) {

        Validation.validate(input);

        // Unicode normalization is important because there could be several representations of the same
        // symbol in the input string. Matching in a subsequent step only works if the same
        // representation is always used.
        input = normalize(input);

        // Store the results of the word split in a hashset to unique them.
        Set<String> tokens = new HashSet<>();

        // Apply the word pattern to the input.
        Matcher matcher = wordPattern.matcher(input);

        // For each token found in the input...
        while (matcher.find()) {

            // Split the token by any scripts found and add the results to our complete list of tokens.
            Set<String> splitScript = splitByScript(matcher.group());

            tokens.addAll(splitScript);

        }

        return tokens;
    }

    /**
     * Splits a matched word wherever localeOf changes, so "abc日本" becomes "abc" plus the segments
     * of "日本".
     */
    private Set<String> splitByScript(String token) {

        // Store the split items in a hashset to unique them.
        Set<String> tokens = new HashSet<>();

        List<Integer> codepoints = toCodePoints(token);
        final int length = codepoints.size();
        if (length == 0) {
            return tokens;
        }

        int codepoint;

        // Collects the current run of codepoints that share a Locale.
        StringBuilder builder = new StringBuilder();

        // Seeding with the first codepoint's locale keeps the first pass from flushing an empty
        // run.
        Locale lastLocale = localeOf(codepoints.get(0));

        // For each codepoint found in the input...
        for (int i = 0; i < length; ++i) {
            codepoint = codepoints.get(i);
            Locale currentLocale = localeOf(codepoint);

            // If this subtoken does not use the same Locale as the last one found...
            if (!lastLocale.equals(currentLocale)) {

                // Write this subtoken to the main list of tokens, after optionally segmenting it.
                tokens.addAll(segmentByLocale(builder.toString(), lastLocale));

                // Reset the builder for the next token.
                builder.setLength(0);
            }

            // Add the codepoint to the end of the current token.
            builder.appendCodePoint(codepoint);

            // Update the last locale.
            lastLocale = currentLocale;
        }

        // Write the last token to output.
        tokens.addAll(segmentByLocale(builder.toString(), lastLocale));

        return tokens;
    }

    private Set<String> segmentByLocale(String token, Locale locale) {

        Set<String> tokens = new HashSet<>();

        // If the token does not use a special Locale (is generic western text)...
        if (!locale.equals(Locale.JAPANESE)) {
            // Add the lowercased version to tokens.
            tokens.add(token.toLowerCase(Locale.US));
            return tokens;
        }

        // Otherwise use the Japanese segmenter to grab the split candidates and add all the candidates to the main token collection.
        tokens.addAll(japanese.segment(token));

        return tokens;
    }

    private static List<Integer> toCodePoints(String string) {
        int length = string.codePointCount(0, string.length());

        List<Integer> codepoints = new ArrayList<>(length);
        // Steps by charCount so a surrogate pair becomes one codepoint, not two chars.
        for (int i = 0; i < string.length(); ) {

            int codepoint = string.codePointAt(i);
            codepoints.add(codepoint);
            i += Character.charCount(codepoint);
        }

        return codepoints;
    }

    /**
     * Only these ranges go to the Japanese segmenter. Han characters of any language land here,
     * while Hangul, half-width katakana and everything else take the lowercased US path.
     */
    private Locale localeOf(int codepoint) {

        // Japanese character ranges
        // 1. Hiragana
        // 2. Katakana
        // 3. CJK Ideographs
        // 4. CJK Ideographs Extension A

        if ((codepoint >= 0x3040 && codepoint <= 0x309F) ||
                (codepoint >= 0x30A0 && codepoint <= 0x30FF) ||
                (codepoint >= 0x4E00 && codepoint <= 0x9FAF) ||
                (codepoint >= 0x3400 && codepoint <= 0x4DBF)
        ) {
            return Locale.JAPANESE;
        }

        return Locale.US;
    }


    private String normalize(String input) {

        // Compose characters into their canonical (NFC) form.
        // CHECKSTYLE: NEW OBJECT
        return Normalizer.normalize(input, Normalizer.Form.NFC);
        // CHECKSTYLE: END NEW OBJECT
    }

}
