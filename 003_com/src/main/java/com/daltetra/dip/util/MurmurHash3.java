package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;

/**
 * 32-bit MurmurHash3 (x86 variant) of text, computed on its UTF-8 bytes by commons-codec.
 */
public class MurmurHash3 {
    private MurmurHash3() {
    }

    /**
     * @return the hash of the UTF-8 encoding of data[offset, offset + len)
     */
    public static int murmurhash3_x86_32(CharSequence data, int offset, int len, int seed) {
        byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(StandardCharsets.UTF_8);
        return org.apache.commons.codec.digest.MurmurHash3.hash32x86(bytes, 0, bytes.length, seed);
    }
}
