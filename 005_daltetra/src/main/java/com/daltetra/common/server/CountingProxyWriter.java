/*
 * Counts what passes through a PrintWriter, keeps the running total in a WarningEmitterBigPayload,
 * and turns a failed write into an unchecked exception.
 */
package com.daltetra.common.server;

import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyWriter;

import java.io.PrintWriter;

public class CountingProxyWriter extends ProxyWriter {

    public static final class PrintWriterUncheckedException extends RuntimeException {
        public PrintWriterUncheckedException() {
            // Suppression and stack trace capture are disabled, so throwing this on every failed
            // write is cheap and it carries no stack into logs.
            super("Response writing failed (client likely disconnected)", null, false, false);
        }
    }

    private final PrintWriter delegate;
    private final WarningEmitterBigPayload warningEmitter;

    public CountingProxyWriter(PrintWriter proxy) {
        super(proxy);
        this.delegate = proxy;
        this.warningEmitter = new WarningEmitterBigPayload();
    }

    @Override
    public void afterWrite(int n) {
        warningEmitter.incrementByteCount(n);
        // Ensure the PrintWriter can detect client disconnects
        if (delegate.checkError()) {
            throw new PrintWriterUncheckedException();
        }
    }

    public long getByteCount() {
        return warningEmitter.getByteCount();
    }
}
