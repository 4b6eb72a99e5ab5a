package com.pelmetia.mobile.search;

import com.pelmetia.mobile.common.Validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * BlindSearch turns query strings into hashed, padded and wrapped search tokens.
 *
 */
public class BlindSearch {


    private final Tokenizer tokenizer;
    private final HmacHasher hasher;
    private final BucketSet buckets;
    private final DecoyPadder padder;
    private final Codebook words;
    private final TokenWrapper wrapper;

    /**
     * Creates a BlindSearch.
     *
     * @param secretKey is the HMAC-SHA256 key used to hash the tokens.
     */
    public static BlindSearch create(byte[] secretKey) {

        Tokenizer tokenizer = Tokenizer.create();
        // The same BucketSet is the hasher's sink and the padder's modulus source, so it must
        // exist before both.
        BucketSet buckets = BucketSet.create();
        HmacHasher hasher = HmacHasher.create(secretKey, buckets);
        DecoyPadder padder = DecoyPadder.create(buckets);
        Codebook words = Codebook.create();
        TokenWrapper wrapper = TokenWrapper.create(words);

        return new BlindSearch(
                tokenizer,
                hasher,
                buckets,
                padder,
                words,
                wrapper);
    }

    private BlindSearch(
            Tokenizer tokenizer,
            HmacHasher hasher,
            BucketSet buckets,
            DecoyPadder padder,
            Codebook words,
            TokenWrapper wrapper) {
        this.tokenizer = tokenizer;
        this.hasher = hasher;
        this.buckets = buckets;
        this.padder = padder;
        this.words = words;
        this.wrapper = wrapper;
    }

    /**
     * encodeQuery tokenizes and hashes the input string, pads the resulting buckets with decoys
     * and formats them as wrapped lines of words.
     *
     * @param query is the input query.
     */
    public String encodeQuery(String query) {
        // Hash, pad, then wrap, because the wrapper must see real and decoy buckets together.
        Set<Integer> buckets = hashTokens(query);
        padder.pad(buckets);
        return wrapper.wrap(buckets);
    }

    /**
     * Works like encodeQuery but without decoys, giving one codebook word per bucket in the set's
     * iteration order.
     */
    public List<String> toWords(String query) {
        Set<Integer> buckets = hashTokens(query);
        List<String> words = new ArrayList<String>(buckets.size());

        for (int bucket : buckets) {
            String word = this.words.getWord(bucket);
            words.add(word);
        }

        return words;
    }

    /**
     * The shared Mac and bucket set mean one BlindSearch must not be used from several threads at
     * once.
     */
    private Set<Integer> hashTokens(String query) {
        Validation.validate(query);

        // Start from an empty set, so a call never returns the buckets or decoys of a previous one.
        this.buckets.getBuckets().clear();

        // Tokenize the query
        Set<String> tokens = tokenizer.tokenize(query);

        // Hash all tokens
        hasher.hashAll(tokens);

        // hashAll returns nothing; the digests land in the shared BucketSet, whose set is returned
        // here.
        return this.buckets.getBuckets();
    }

}
