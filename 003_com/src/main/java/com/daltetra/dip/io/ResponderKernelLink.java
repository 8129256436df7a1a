package com.daltetra.dip.io;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import com.daltetra.dip.util.SecretKeyGenerator;

/**
 * A link to a kernel that serves requests one after the other: each execute sends a request and
 * waits for its response.
 */
public class ResponderKernelLink extends SecretProtectedKernelLink {

    private volatile boolean closed;

    /** Without a secret from the caller, the link makes one: the kernel gets it on its command line and sends it back. */
    public ResponderKernelLink() throws IOException {
        super(SecretKeyGenerator.generate(16));
    }

    public ResponderKernelLink(String secret) throws IOException {
        super(secret);
    }

    public ResponderKernelLink(PortRangeParams portRange) throws IOException {
        super(SecretKeyGenerator.generate(16), portRange, null);
    }

    public ResponderKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange, null);
    }

    public ResponderKernelLink(PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(SecretKeyGenerator.generate(16), portRange, sslContext);
    }

    public ResponderKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(secret, portRange, sslContext);
    }

    /**
     * Sends the request and reads the response; a kernel error is thrown as a
     * SocketBlockLinkKernelException with errorMessage.
     */
    public synchronized <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        SocketBlockLinkInteraction<T> interaction = newInteraction();
        return interaction.withRequest(request).expectsObject(responseClass).withExceptionIfNullMessage(errorMessage).execute();
    }

    public <T> T execute(Object request, Class<T> responseClass) throws IOException {
        return execute(request, responseClass, "Failed to execute kernel command");
    }

    /** Connected to the kernel, and not closed. */
    public boolean isAlive() {
        return !closed && isConnected();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        super.close();
    }
}
