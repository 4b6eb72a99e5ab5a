/*
 * Splits the bucket in mixed radix, 2600 per first letter and 100 per second letter within the
 * remainder, which leaves two digits that go between the letters. Instances hold no state, and
 * create is the only way to get one; getWord builds a fresh String on each call.
 */
package com.pelmetia.mobile.search;

/**
 * Codebook maps every bucket of BucketSet (0 to 67599) to its own fixed five-character word.
 * <p>
 * 67600 = 26 * 26 * 10 * 10: a bucket gives two letters and two digits, written letter, digit,
 * letter, digit, followed by the fixed letter 'x' (e.g. bucket 0 is "a0a0x", bucket 67599 is
 * "z9z9x"). Words hold only lower-case ASCII letters and digits, so a mail server's full-text
 * index keeps each as one token, they stay distinct when the search ignores case, and they fit
 * the token alphabet the message parser reads back. Immutable and thread-safe.
 */
final class Codebook {

    private static final int LETTERS = 26;
    private static final int DIGITS = 10;
    private static final int SIZE = LETTERS * LETTERS * DIGITS * DIGITS;
    private static final int WORD_LENGTH = 5;
    private static final char SUFFIX = 'x';

    static Codebook create() {
        return new Codebook();
    }

    private Codebook() {
    }

    /**
     * Returns the word of the given bucket, which must lie in 0..67599.
     */
    String getWord(int bucket) {
        // Anything outside 0..67599 would give characters past 'z' or '9', or below 'a', so it
        // fails at once instead.
        if (bucket < 0 || bucket >= SIZE) {
            throw new IllegalArgumentException("bucket out of range: " + bucket);
        }
        // Example: 2723 / 2600 = 1 ('b'), rest 123, 123 / 100 = 1 ('b'), digits 23, so the word is
        // "b2b3x".
        int firstLetter = bucket / (LETTERS * DIGITS * DIGITS);
        int rest = bucket % (LETTERS * DIGITS * DIGITS);
        int secondLetter = rest / (DIGITS * DIGITS);
        int digits = rest % (DIGITS * DIGITS);

        char[] word = new char[WORD_LENGTH];
        word[0] = (char) ('a' + firstLetter);
        word[1] = (char) ('0' + digits / DIGITS);
        word[2] = (char) ('a' + secondLetter);
        word[3] = (char) ('0' + digits % DIGITS);
        word[4] = SUFFIX;
        return new String(word);
    }

    /**
     * Every word has this length.
     */
    int getWordLength() {
        return WORD_LENGTH;
    }
}
