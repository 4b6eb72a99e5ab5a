package com.pelmetia.mobile.search;

import java.security.SecureRandom;
import java.util.Set;

/**
 * DecoyPadder pads a given set of buckets out to a given number of items by adding in fake hashes.
 */
class DecoyPadder {


    private final int targetSize;
    private final BucketSet index;
    private final SecureRandom random;

    public static DecoyPadder create(BucketSet buckets) {
        final SecureRandom random = new SecureRandom();
        // The target of 2332 must stay below the modulus of 67600, or pad could never finish.
        return new DecoyPadder(buckets, random, 2332);
    }

    DecoyPadder(BucketSet buckets, SecureRandom random, int targetSize) {
        this.index = buckets;
        this.random = random;
        this.targetSize = targetSize;
    }

    /**
     * Adds random buckets to the given set until it holds targetSize. A set already that large is
     * left unchanged, and draws that repeat a bucket add nothing.
     */
    public void pad(Set<Integer> buckets) {

        // Use the index to find the range of possible output bucket IDs.
        final int modulus = index.getModulus();

        // While there are less than <targetSize> items in the buckets set...
        while (buckets.size() < targetSize) {

            // Generate a random number within the max range.
            int randomValue = random.nextInt(modulus);

            // Add it to the buckets set.
            buckets.add(randomValue);

        }
    }
}
