package com.daltetra.common.server;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An HttpServletResponseWrapper that tracks the number of bytes written.
 * It overrides getWriter and getOutputStream, returning wrappers that count bytes written.
 * So even if getWriter is used, the bytes returned by getByteCount shall be accurate.
 */
public class CountingHttpServletResponseWrapper extends HttpServletResponseWrapper {
    private CountingServletOutputStream countingStream;
    private CountingProxyWriter proxyWriter;
    private PrintWriter writer;

    public CountingHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The counting stream is built once, so repeated calls return the same instance and the
        // count keeps adding up.
        if (countingStream == null) {
            countingStream = new CountingServletOutputStream(this.getResponse().getOutputStream());
        }
        return countingStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // The PrintWriter is built over the counting proxy, so every write through the returned
        // writer is counted.
        if (proxyWriter == null) {
            proxyWriter = new CountingProxyWriter(this.getResponse().getWriter());
            writer = new PrintWriter(proxyWriter);
        }
        return writer;
    }

    /**
     * If both a stream and a writer were requested, the stream count wins. If neither was
     * requested, the count is 0.
     */
    public long getByteCount() {
        if (countingStream != null) {
            return countingStream.getByteCount();
        } else if (proxyWriter != null) {
            return proxyWriter.getByteCount();
        } else {
            return 0L;
        }
    }
}
