/*
 * Reads fixed-size integers, raw doubles, UTF-8 strings and variable-length integers from an input
 * stream, using BinaryUtils to turn the bytes into numbers. Fixed-size reads block until all their
 * bytes arrive, and a stream that ends first raises EOFException.
 */
package com.daltetra.dip.io;

import com.google.common.io.ByteStreams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BinaryStreamDecoder implements AutoCloseable {
    /**
     * Shared scratch space for the fixed-size reads, which use at most its first four bytes.
     */
    private byte[] buffer = new byte[10];
    private InputStream is;

    public BinaryStreamDecoder(InputStream is) {
        this.is = is;
    }

    public int readLE32() throws IOException {
        ByteStreams.readFully(is, buffer, 0, 4);
        return BinaryUtils.decodeLE32(buffer, 0);
    }

    public int readUInt8() throws IOException {
        ByteStreams.readFully(is, buffer, 0, 1);
        return BinaryUtils.decodeUInt8(buffer, 0);
    }

    public int readBE32() throws IOException {
        ByteStreams.readFully(is, buffer, 0, 4);
        return BinaryUtils.decodeBE32(buffer, 0);
    }

    public int readBE16() throws IOException {
        ByteStreams.readFully(is, buffer, 0, 2);
        return BinaryUtils.decodeBE16(buffer, 0);
    }

    /**
     * Reads nb doubles as one block of nb*8 bytes, decoding each 8-byte group with decodeLE64 and
     * reinterpreting the bits as a double; buf must hold at least nb values.
     */
    public void readRawDoubleBlock(int nb, double[] buf) throws IOException {
        byte[] b = new byte[nb * 8];
        ByteStreams.readFully(is, b, 0, nb * 8);
        for (int i = 0; i < nb; ++i) {
            long lng = BinaryUtils.decodeLE64(b, 8 * i);
            buf[i] = Double.longBitsToDouble(lng);
        }
    }

    public String readUTF8(int lengthInBytes) throws IOException {
        byte[] b = new byte[lengthInBytes];
        ByteStreams.readFully(is, b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public byte readByte() throws IOException {
        int i = is.read();
        if (i == -1) throw new EOFException();
        return (byte) i;
    }

    /** Read a single vint, correctly decoding a potentially negative vint*/
    public long readVIntSlow() throws IOException {
        int shift = 0;
        long result = 0;
        while (shift < 64) {
            byte b = readByte();
            long lb = 0;
            // Maps the signed byte to the range 0 to 255, so -1 becomes 255.
            if (b >= 0) lb = b;
            else lb = 256 + b;
            result |= (lb >> 1) << shift;
            shift += 7;
            if ((lb & 1) == 0) return result;
        }
        throw new Error("Malformed Vint");
    }

    @Override
    public void close() throws IOException {
        // Setting the stream to null makes a second close do nothing.
        if (is != null) {
            is.close();
            is = null;
        }
    }
}
