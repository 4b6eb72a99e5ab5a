/*
 * Splits a run of Japanese text into phrases by scoring each gap between neighbouring code points
 * and starting a new phrase wherever the score is positive. The score adds integer weights from
 * the SegmenterWeights tables for the nearby characters, their type classes from classify, and the
 * break decisions at the last three gaps. toCodePoints and toCodePointString turn the text into
 * one string per code point, and valueOrZero reads a weight. In this document Tokenizer passes
 * runs it marks as Japanese to segment and adds the returned phrases to its token set. The class
 * keeps no mutable state between calls.
 */
package com.pelmetia.mobile.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JapaneseSegmenter implements a simple n-gram algorithm to segment Japanese text chunks into likely-words.
 */
class JapaneseSegmenter {


    /**
     * Built once from the literal through toCodePoints. classify checks this set before the kanji
     * range because these numeral characters also fall inside that range and would otherwise get
     * type H instead of M.
     */
    private static final Set<Integer> numerals = Collections.unmodifiableSet(new HashSet<Integer>() {
            {
                // 一二三四五六七八九十百千万億兆
                addAll(toCodePoints("一二三四五六七八九十百千万億兆"));
            }
        });

    static private String classify(int codepoint) {

        String type = null;

        // The first matching branch decides the type, so the order of these checks matters
        // wherever ranges overlap, as with the numerals and the kanji range.
        if (numerals.contains(codepoint)) type = "M";
        // Kanji
        else if (0x4E00 <= codepoint && codepoint <= 0x9FA0) type = "H";
            // kanji-like marks (々 〆 ヵ ヶ)
        else if (codepoint == 0x3005 || codepoint == 0x3006 || codepoint == 0x30F5 || codepoint == 0x30F6) type = "H";
            // Hiragana
        else if (0x3041 <= codepoint && codepoint <= 0x3093) type = "I";
            // Katakana, the prolonged sound mark and half-width katakana
        else if (0x30A1 <= codepoint && codepoint <= 0x30F4) type = "K";
        else if (codepoint == 0x30FC) type = "K";
        else if (0xFF70 <= codepoint && codepoint <= 0xFF9E) type = "K";
            // ascii letters
        else if (97 <= codepoint && codepoint <= 122) type = "A";
        else if (65 <= codepoint && codepoint <= 90) type = "A";
            // fullwidth A-Z a-z
        else if (0xFF41 <= codepoint && codepoint <= 0xFF5A) type = "A";
        else if (0xFF21 <= codepoint && codepoint <= 0xFF3A) type = "A";
            // arabic numerals or fullwidth arabic numerals
        else if (48 <= codepoint && codepoint <= 57) type = "N";
        else if (0xFF10 <= codepoint && codepoint <= 0xFF19) type = "N";
        else type = "O";

        return type;
    }

    /**
     * Walks the string by code point rather than by char, so a character outside the Basic
     * Multilingual Plane becomes one entry and one segmentation position instead of two surrogate
     * halves.
     */
    private static List<Integer> toCodePoints(String string) {
        int length = string.codePointCount(0, string.length());

        List<Integer> codepoints = new ArrayList<>(length);
        for (int i = 0; i < string.length(); ) {

            int codepoint = string.codePointAt(i);
            codepoints.add(codepoint);
            i += Character.charCount(codepoint);
        }

        return codepoints;
    }

    /**
     * Turns one code point back into the string form the weight tables are keyed by: a single char
     * for BMP values and a surrogate pair for supplementary ones. The "?" branch cannot be reached
     * from toCodePoints, because codePointAt always returns a valid code point.
     */
    private String toCodePointString(int codepoint) {
        StringBuilder builder = new StringBuilder();
        if (Character.isBmpCodePoint(codepoint))
        {
            builder.append((char)codepoint);
        }
        else if (Character.isValidCodePoint(codepoint))
        {
            builder.append(Character.highSurrogate(codepoint));
            builder.append(Character.lowSurrogate(codepoint));
        }
        else
        {
            // Invalid code point
            builder.append('?');
        }

        return builder.toString();
    }

    /**
     * Returns the input cut into phrases in order, and for non-empty input the phrases join back
     * into the input. A null or empty input gives an empty list.
     */
    ArrayList<String> segment(String s) {
        ArrayList<String> seg = new ArrayList<>();                // result should be returned

        if (s == null || s.isEmpty()) {
            return seg;
        }

        // characters, with edge markers before and after the string
        ArrayList<String> w = new ArrayList<>();
        // Three start markers and three end markers keep every six-position window in bounds. They
        // also give the first and last characters their own edge context in the character
        // features, while their type is O.
        w.add("B3");
        w.add("B2");
        w.add("B1");

        // character types, with the same padding
        ArrayList<String> ty = new ArrayList<>();
        ty.add("O");
        ty.add("O");
        ty.add("O");

        List<Integer> codepoints = toCodePoints(s);

        // w and ty stay index-aligned, so position k holds both a character and its class; for n
        // code points the real characters sit at indexes 3 through n+2.
        for (int i = 0; i < codepoints.size(); ++i) {
            w.add(toCodePointString(codepoints.get(i)));
            ty.add(classify(codepoints.get(i)));
        }

        // Add the trailing edge buffers after the string.
        w.add("E1");
        w.add("E2");
        w.add("E3");
        ty.add("O");
        ty.add("O");
        ty.add("O");

        // the phrase being built, starting with the first character
        StringBuilder phrase = new StringBuilder(w.get(3));

        // labels of the last three positions, oldest first
        String p1 = "U";
        // U means that no decision has been made yet. Each pass shifts in B for a break or O for
        // no break, and these labels feed the label and label-with-type features.
        String p2 = "U";
        String p3 = "U";

        // Each pass decides whether a break goes before w[i], the gap between w3 and w4. For "あい",
        // w has 8 entries and the loop runs once, with i = 4, to score the gap between あ and い. A
        // one-character input skips the loop and returns only that character.
        for (int i = 4; i < w.size() - 3; ++i) {
            String w1 = w.get(i - 3);
            String w2 = w.get(i - 2);
            String w3 = w.get(i - 1);
            String w4 = w.get(i);
            String w5 = w.get(i + 1);
            String w6 = w.get(i + 2);

            String t1 = ty.get(i - 3);
            String t2 = ty.get(i - 2);
            String t3 = ty.get(i - 1);
            String t4 = ty.get(i);
            String t5 = ty.get(i + 1);
            String t6 = ty.get(i + 2);

            valueOrZero(SegmenterWeights.label1, p1);

            // CHECKSTYLE: NEW OBJECT
            int ascore = -332        // bias
                    + valueOrZero(SegmenterWeights.label1, p1)
                    + valueOrZero(SegmenterWeights.label2, p2)
                    + valueOrZero(SegmenterWeights.label3, p3)
                    + valueOrZero(SegmenterWeights.label12, p1 + p2)
                    + valueOrZero(SegmenterWeights.label23, p2 + p3)
                    + valueOrZero(SegmenterWeights.char1, w1)
                    + valueOrZero(SegmenterWeights.char2, w2)
                    + valueOrZero(SegmenterWeights.char3, w3)
                    + valueOrZero(SegmenterWeights.char4, w4)
                    + valueOrZero(SegmenterWeights.char5, w5)
                    + valueOrZero(SegmenterWeights.char6, w6)
                    + valueOrZero(SegmenterWeights.char23, w2 + w3)
                    + valueOrZero(SegmenterWeights.char34, w3 + w4)
                    + valueOrZero(SegmenterWeights.char45, w4 + w5)
                    + valueOrZero(SegmenterWeights.char123, w1 + w2 + w3)
                    + valueOrZero(SegmenterWeights.char234, w2 + w3 + w4)
                    + valueOrZero(SegmenterWeights.char345, w3 + w4 + w5)
                    + valueOrZero(SegmenterWeights.char456, w4 + w5 + w6)
                    + valueOrZero(SegmenterWeights.type1, t1)
                    + valueOrZero(SegmenterWeights.type2, t2)
                    + valueOrZero(SegmenterWeights.type3, t3)
                    + valueOrZero(SegmenterWeights.type4, t4)
                    + valueOrZero(SegmenterWeights.type5, t5)
                    + valueOrZero(SegmenterWeights.type6, t6)
                    + valueOrZero(SegmenterWeights.type23, t2 + t3)
                    + valueOrZero(SegmenterWeights.type34, t3 + t4)
                    + valueOrZero(SegmenterWeights.type45, t4 + t5)
                    + valueOrZero(SegmenterWeights.type123, t1 + t2 + t3)
                    + valueOrZero(SegmenterWeights.type234, t2 + t3 + t4)
                    + valueOrZero(SegmenterWeights.type345, t3 + t4 + t5)
                    + valueOrZero(SegmenterWeights.type456, t4 + t5 + t6)
                    + valueOrZero(SegmenterWeights.label1Type1, p1 + t1)
                    + valueOrZero(SegmenterWeights.label2Type2, p2 + t2)
                    + valueOrZero(SegmenterWeights.label3Type3, p3 + t3)
                    + valueOrZero(SegmenterWeights.label2Type23, p2 + t2 + t3)
                    + valueOrZero(SegmenterWeights.label2Type34, p2 + t3 + t4)
                    + valueOrZero(SegmenterWeights.label3Type23, p3 + t2 + t3)
                    + valueOrZero(SegmenterWeights.label3Type34, p3 + t3 + t4)
                    + valueOrZero(SegmenterWeights.label2Type123, p2 + t1 + t2 + t3)
                    + valueOrZero(SegmenterWeights.label2Type234, p2 + t2 + t3 + t4)
                    + valueOrZero(SegmenterWeights.label3Type123, p3 + t1 + t2 + t3)
                    + valueOrZero(SegmenterWeights.label3Type234, p3 + t2 + t3 + t4);
            // CHECKSTYLE: END NEW OBJECT

            String label = "O";

            // The score starts at -332 and each feature found in the tables adds its weight. A
            // break is made only when the total is above zero; a total of exactly zero does not
            // break, and with no matching features there is never a break.
            if (ascore > 0) {                            // if score is positive
                // the current break position is right.
                seg.add(phrase.toString());                // we should add the phrase
                phrase.setLength(0);                       // and start a new phrase
                label = "B";
            }

            // The character is appended after any break, so it opens the new phrase and no phrase
            // is ever empty.
            phrase.append(w.get(i));

            // Shifting the labels leaves p3 with this gap's decision and p1 with the decision from
            // three gaps back, ready for the next window.
            p1 = p2;
            p2 = p3;
            p3 = label;
        }

        // The phrase still open at the end holds the last characters and is always added, so any
        // non-empty input gives at least one phrase.
        seg.add(phrase.toString());
        return seg;
    }

    /**
     * A key missing from the table, such as an unseen character pair, adds zero instead of causing
     * a failure on a null unboxing.
     */
    private int valueOrZero(Map<String, Integer> map, String key)
    {
        Integer result = map.get(key);
        return result != null ? result.intValue() : 0;
    }
}
