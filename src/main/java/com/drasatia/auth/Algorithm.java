package com.drasatia.auth;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * This enum defines the algorithms used to generate hash values. Use
 * {@link #hash(String)} method to calculate a hash using this
 * algorithm.
 *
 */
public enum Algorithm {
    /**
     * MD5 message digest
     */
    MD5,
    /**
     * US Secure Hash Algorithm 1
     */
    SHA1;
    /**
     * Generate a hash of the input string using the current
     * algorithm. The output will be hex encoded.
     * @param pValue the string to calculate a hash of
     * @return a hash representation of the input string using the current
     * algorithm
     * @throws IllegalArgumentException if this algorithm isn't supported
     */
    public String hash(String pValue) {
        switch(this) {
        case MD5:
            return DigestUtils.md5Hex(pValue);
        case SHA1:
            return DigestUtils.shaHex(pValue);
        default:
            throw new IllegalArgumentException("Unknown Algorithm");
        }
    }
}
