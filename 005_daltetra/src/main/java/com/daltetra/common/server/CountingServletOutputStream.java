/*
 * Wraps a servlet output stream, forwarding every call to it and counting written bytes through a
 * WarningEmitterBigPayload, which warns once past its threshold.
 */
package com.daltetra.common.server;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

/**
 * A ServletOutputStream that writes through to the response's own stream and counts the bytes
 * written.
 */
public class CountingServletOutputStream extends ServletOutputStream {
    private final ServletOutputStream delegate;
    private final WarningEmitterBigPayload warningEmitter = new WarningEmitterBigPayload();

    public CountingServletOutputStream(ServletOutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
        // Counting after the delegate write means a write that throws is not counted.
        warningEmitter.incrementByteCount(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
        // Counts len, not b.length, so only the written slice adds to the total.
        warningEmitter.incrementByteCount(len);
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        delegate.setWriteListener(writeListener);
    }

    public long getByteCount() {
        // The count covers single-byte and array writes alike; flush and close add nothing to it.
        return warningEmitter.getByteCount();
    }
}
