package com.pelmetia.mobile.search;

import java.util.Set;
import java.util.TreeSet;

/**
 * BucketSet will take in digests (via HmacHasher.DigestSink#accept) and add their buckets into a collection.
 */
class BucketSet
        implements HmacHasher.DigestSink {


    private Set<Integer> buckets;

    public static BucketSet create() {
        return new BucketSet();
    }

    private BucketSet() {
        buckets = new TreeSet<>();
    }

    // This is called for every input digest
    @Override
    public void accept(byte[] digest) {

        // Compute a bucket address for each block of the digest and add it to our list
        int address1 = hashRange(digest, 0, 3);
        int address2 = hashRange(digest, 4, 7);
        int address3 = hashRange(digest, 8, 11);

        // The TreeSet drops duplicates, so one digest adds one to three buckets.
        buckets.add(address1);
        buckets.add(address2);
        buckets.add(address3);
    }

    public Set<Integer> getBuckets() {
        return buckets;
    }

    public int getModulus() {
        return 67600;
    }

    /**
     * The digest needs at least end+1 bytes.
     */
    private int hashRange(byte[] digest, int start, int end)
    {
        long result = 0;

        for (int i = start; i <= end; i++)
        {
            // A long keeps four bytes non-negative, so buckets fall in 0..67599; e.g. bytes 00 01
            // 08 50 read as 67664, which gives bucket 64.
            result = (result << 8) | (digest[i] & 0xFF);
        }

        return (int) (result % getModulus());
    }

}
