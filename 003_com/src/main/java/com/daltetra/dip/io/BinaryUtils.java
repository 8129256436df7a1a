package com.daltetra.dip.io;

/**
 * Decoding of fixed-width integers from a byte array, in little-endian (LE) or big-endian (BE)
 * order, starting at a given offset.
 */
public class BinaryUtils {

    public static int decodeUInt8(byte[] b, int offset) {
        return b[offset] & 0xFF;
    }

    public static int decodeLE32(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    public static long decodeLE64(byte[] b, int offset) {
        return (decodeLE32(b, offset) & 0xFFFFFFFFL) | ((long) decodeLE32(b, offset + 4)) << 32;
    }

    public static int decodeBE32(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
    }

    public static int decodeBE16(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF);
    }
}
