package com.daltetra.dip.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes what BinaryStreamDecoder reads: little-endian fixed-width integers, variable-length
 * integers and length-prefixed UTF-8 strings. It counts the bytes written so far.
 */
public class BinaryStreamEncoder implements AutoCloseable {
    private final byte[] buffer = new byte[10];
    private final OutputStream os;
    private long written;

    public BinaryStreamEncoder(OutputStream os) {
        this.os = os;
    }

    public long getWritten() {
        return written;
    }

    public void writeByte(byte b) throws IOException {
        os.write(b);
        written++;
    }

    public void writeBytes(byte[] b) throws IOException {
        os.write(b);
        written += b.length;
    }

    public void writeLE32(int v) throws IOException {
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (v >>> (8 * i));
        }
        os.write(buffer, 0, 4);
        written += 4;
    }

    public void writeLE64(long v) throws IOException {
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (v >>> (8 * i));
        }
        os.write(buffer, 0, 8);
        written += 8;
    }

    /**
     * Seven bits a byte, least significant first, in the upper bits of each byte; the lowest bit
     * is set on every byte but the last. A negative value takes 10 bytes.
     */
    public void writeVInt(long v) throws IOException {
        int n = 0;
        do {
            int b = (int) (v & 0x7F) << 1;
            v >>>= 7;
            if (v != 0) b |= 1;
            buffer[n++] = (byte) b;
        } while (v != 0);
        os.write(buffer, 0, n);
        written += n;
    }

    /** The length in bytes of the UTF-8 encoding, as a vint, then the encoding */
    public void writeUTF8LenAndString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVInt(b.length);
        writeBytes(b);
    }

    public void writeUTF8LenAndString(char[] chars) throws IOException {
        writeUTF8LenAndString(new String(chars));
    }

    public void flush() throws IOException {
        os.flush();
    }

    @Override
    public void close() throws IOException {
        os.close();
    }
}
