/*
 * Turns a value into a string key with the chosen HashFunction; every constant uses the shared
 * hash, except SAFE, which also puts the "s~" prefix in front of the result.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.utils.DKUtils;

import org.apache.commons.codec.digest.DigestUtils;

public enum HashFormat {
    /**
     * s~ followed by the hash
     */
    SAFE {
        @Override
        public String hash(String value, HashFunction func) {
            return "s~" + super.hash(value, func);
        }
    },
    SEMANTIC,

    DSS14_6,

    DSS14_7;

    public static final String SAFE_HASH_PREFIX = "s~";

    public String hash(String value, HashFunction func) {
        return switch (func) {
            case MD5_BASE64 -> DKUtils.md5Base64(value);
            case MD5_HEX -> DigestUtils.md5Hex(value);
            // NONE returns the input itself, so the output may be null or any length.
            case NONE -> value;
        };
    }
}
