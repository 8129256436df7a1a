/*
 * Reads little-endian ints, doubles and UTF-8 text from a RandomAccessFile at its current
 * position, decoding the raw bytes through BinaryUtils.
 */
package com.daltetra.dip.io;

import java.io.IOException;

import java.io.RandomAccessFile;

public class BinaryStreamDecoderRAF {
    /**
     * Scratch space used by readLE32, which fills only its first four bytes.
     */
    private byte[] buffer = new byte[10];
    private RandomAccessFile raf;

    public BinaryStreamDecoderRAF(RandomAccessFile raf) {
        this.raf = raf;
    }

    public int readLE32() throws IOException {
        raf.readFully(buffer, 0, 4);
        return BinaryUtils.decodeLE32(buffer, 0);
    }

    public void readRawDoubleBlock(int nb, double[] buf) throws IOException {
        // All nb values are fetched in one read of nb*8 bytes, and readFully throws if the file
        // ends first.
        byte[] b = new byte[nb * 8];
        raf.readFully(b);
        for (int i = 0; i < nb; i++) {
            // Element i starts at byte 8*i, so element 2 is decoded from offsets 16 to 23.
            long lng = BinaryUtils.decodeLE64(b, 8 * i);
            buf[i] = Double.longBitsToDouble(lng);
        }
    }

    public void readLE32Block(int nb, int[] buf) throws IOException {
        byte[] b = new byte[nb * 4];
        raf.readFully(b);
        for (int i = 0; i < nb; i++) {
            buf[i] = BinaryUtils.decodeLE32(b, 4 * i);
        }
    }

    public String readUTF8(int lengthInBytes) throws IOException {
        byte[] b = new byte[lengthInBytes];
        raf.readFully(b);
        // The length counts bytes, not characters.
        return new String(b, "utf8");
    }

    public byte readByte() throws IOException {
        return raf.readByte();
    }
}
