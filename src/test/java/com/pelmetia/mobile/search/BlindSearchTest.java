/*
 * Checks BlindSearch's keyed words and search tokens: their format and count, that they depend on
 * the key but not on case or word order, and that the Japanese segmenter gives nothing for empty
 * text.
 */
package com.pelmetia.mobile.search;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class BlindSearchTest {
    /**
     * 32 ASCII bytes; the tests copy it before changing a byte, so the shared array stays as it
     * is.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final String BODY = "Lunch at noon, LUNCH at the café.";

    @Test
    public void tokensAreCodebookWordsInLinesOf72PaddedWithDecoys() {
        String tokens = BlindSearch.create(KEY).encodeQuery(BODY);

        Set<String> words = new HashSet<>();
        // The limit -1 keeps empty trailing pieces, so a trailing line break or a doubled space
        // would give an empty word that fails the pattern.
        for (String line : tokens.split("\r\n", -1)) {
            // Every word has five characters, so a line fits at most twelve words: 12 × 5 + 11
            // spaces = 71.
            assertTrue(line, line.length() <= 72);
            for (String word : line.split(" ", -1)) {
                assertTrue(word, word.matches("[a-z][0-9][a-z][0-9]x"));
                words.add(word);
            }
        }
        // 2332 different words, among them the words of the text itself.
        assertEquals(2332, words.size());
        assertTrue(words.containsAll(BlindSearch.create(KEY).toWords(BODY)));
    }

    @Test
    public void theSameKeyGivesTheSameWordsAnotherKeyOthers() {
        List<String> words = BlindSearch.create(KEY).toWords(BODY);
        // lunch, at, noon, the, café (case folded, repeats once), three words each.
        assertEquals(15, words.size());
        assertEquals(new HashSet<>(words), new HashSet<>(BlindSearch.create(KEY.clone()).toWords("café THE noon at lunch")));
        byte[] otherKey = KEY.clone();
        // Flipping the lowest bit of the first key byte is enough to give a different set of
        // words.
        otherKey[0] ^= 1;
        assertNotEquals(new HashSet<>(words), new HashSet<>(BlindSearch.create(otherKey).toWords(BODY)));
    }

    @Test
    public void emptyTextGivesNoJapanesePhrase() {
        assertTrue(new JapaneseSegmenter().segment("").isEmpty());
    }
}
