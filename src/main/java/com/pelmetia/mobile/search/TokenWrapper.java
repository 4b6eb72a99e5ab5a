package com.pelmetia.mobile.search;

import java.util.Set;

/**
 * TokenWrapper accepts a collection of bucket IDs and formats them into tokens, separated by spaces,
 * that have a maximum line length of 72 characters.
 */
class TokenWrapper {


    private final int wordLength;
    private final Codebook words;


    public static TokenWrapper create(Codebook words) {
        return new TokenWrapper(words);
    }

    TokenWrapper(Codebook words) {
        this.words = words;
        // The codebook's word length; 72 is the line limit.
        this.wordLength = words.getWordLength();
    }

    /**
     * Words follow the set's iteration order, and an empty set gives an empty string.
     */
    public String wrap(Set<Integer> buckets) {

        String result;

        if (buckets.isEmpty()) {
            result = "";
        }
        else {

            // Determine how much space we will need.
            int capacityNeeded = computeCapacity(buckets);

            // Allocate a stringbuilder
            StringBuilder builder = new StringBuilder(capacityNeeded);

            // Iterate through all of the bucket contents, appending each word
            final int space = " ".length();
            // needed counts each word plus one trailing space. With 5-character words, the 12th
            // word still fits (66+5 is at most 72) and the 13th starts after a CRLF.
            int needed = 0;
            for (int bucket : buckets) {
                // Get the word corresponding to the bucket
                String word = words.getWord(bucket);

                // If appending this word to the builder will exceed the max line width...
                if (needed + wordLength > 72) {

                    // Append the CRLF and reset needed to 0
                    builder.append("\r\n");
                    needed = 0;
                }
                else if (needed > 0) {
                    // Otherwise just append a space
                    builder.append(" ");
                }

                builder.append(word);

                needed += space + wordLength;
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * This is only an initial capacity, and the builder grows if the estimate is short.
     */
    private int computeCapacity(Set<Integer> buckets)
    {

        final int space = " ".length();
        final int crlf = "\r\n".length();
        final int lineWidth = 72;

        // length of all words and separators written on a single line
        int spaces = (buckets.size() * (wordLength + space)) - 1;

        int lines = (spaces + lineWidth - 1) / lineWidth;                // # of lines

        int text = lines * (crlf + lineWidth) - crlf;                        // total output text size
        return text;
    }
}
