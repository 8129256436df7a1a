package com.daltetra.dip.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;

/**
 * A link to a kernel that runs a command on streams: the request may be followed by a stream of
 * input, the kernel may answer a stream of output and a response. The async forms run the
 * exchange in their own thread, so the caller can feed or read the streams meanwhile (through
 * pipes); their call() waits for the end of the exchange.
 */
public class SingleCommandKernelLink extends SecretProtectedKernelLink {

    /** The outcome of an exchange, given (or thrown) by call(). */
    public interface IOCallable<T> {
        T call() throws IOException;
    }

    public SingleCommandKernelLink(String secret) throws IOException {
        super(secret);
    }

    public SingleCommandKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange, null);
    }

    public SingleCommandKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(secret, portRange, sslContext);
    }

    public <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        SocketBlockLinkInteraction<T> interaction = newInteraction();
        return interaction.withRequest(request).expectsObject(responseClass).withExceptionIfNullMessage(errorMessage).execute();
    }

    public <T> T execute(Object request, Class<T> responseClass) throws IOException {
        return execute(request, responseClass, "Failed to execute kernel command");
    }

    /** Sends the request and the whole input stream, then reads the response. */
    public <T> T execute(Object request, InputStream input, Class<T> responseClass, String errorMessage) throws IOException {
        SocketBlockLinkInteraction<T> interaction = newInteraction();
        return interaction.withRequest(request).withInputStream(input).expectsObject(responseClass)
                .withExceptionIfNullMessage(errorMessage).execute();
    }

    /** Like execute with an input stream (which may be null), in its own thread. */
    public <T> IOCallable<T> executeAsync(Object request, InputStream input, Class<T> responseClass, String errorMessage) {
        SocketBlockLinkInteraction<T> interaction = newInteraction();
        interaction.withRequest(request).withInputStream(input).expectsObject(responseClass).withExceptionIfNullMessage(errorMessage);
        return interaction.executeAsync();
    }

    /**
     * Sends the request (if not null) and the input stream, and copies the stream the kernel
     * answers into output, which is closed at the end; in its own thread. The response, if any,
     * is read afterwards with acknowledgeLastCall.
     */
    public <T> IOCallable<T> executeStreamAsync(Object request, InputStream input, OutputStream output) throws IOException {
        SocketBlockLinkInteraction<T> interaction = newInteraction();
        if (request != null) {
            interaction.withRequest(request);
        }
        interaction.withInputStream(input).withOutputStream(output).withExceptionIfNullMessage("Failed to stream data with kernel");
        return interaction.executeAsync();
    }

    public <T> IOCallable<T> executeStreamAsync(Object request, OutputStream output) throws IOException {
        return executeStreamAsync(request, null, output);
    }

    /** Sends the request and copies the stream the kernel answers into output. */
    public void executeStream(Object request, OutputStream output) throws IOException {
        SocketBlockLinkInteraction<Void> interaction = newInteraction();
        interaction.withRequest(request).withOutputStream(output).withExceptionIfNullMessage("Failed to stream data from kernel").execute();
    }

    /**
     * Sends the request; call() gives the stream to write the input to the kernel, which must be
     * closed to end it.
     */
    public IOCallable<OutputStream> executeWithAsyncStreamAsync(Object request, Class<OutputStream> streamClass) throws IOException {
        try {
            sendRequest(request);
        } catch (IOException e) {
            throw new SocketBlockLinkIOException("Failed to send command to kernel", e);
        }
        OutputStream stream = getBlockLink().sendStreamAsync(SocketBlockLinkInteraction.MAX_CHUNK_SIZE);
        return () -> new LinkOutputStream(stream);
    }

    /** Reports failures of the underlying stream as link failures. */
    private static class LinkOutputStream extends OutputStream {
        private final OutputStream out;

        LinkOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) (b & 0xFF)}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw new SocketBlockLinkIOException("Failed to send data to kernel", e);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                out.flush();
            } catch (IOException e) {
                throw new SocketBlockLinkIOException("Failed to send data to kernel", e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                out.close();
            } catch (IOException e) {
                throw new SocketBlockLinkIOException("Failed to end data sent to kernel", e);
            }
        }
    }
}
