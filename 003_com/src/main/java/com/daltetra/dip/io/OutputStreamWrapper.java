package com.daltetra.dip.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every call on to the wrapped stream, arrays included (unlike FilterOutputStream, which
 * writes arrays byte by byte). Subclasses override what they need, typically close.
 */
public class OutputStreamWrapper extends OutputStream {

    protected final OutputStream out;

    public OutputStreamWrapper(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
