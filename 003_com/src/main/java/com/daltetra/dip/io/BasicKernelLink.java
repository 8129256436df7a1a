package com.daltetra.dip.io;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * A secret-protected link on which the caller drives the exchange itself, with the raw request,
 * response and stream methods.
 */
public class BasicKernelLink extends SecretProtectedKernelLink {

    public BasicKernelLink(String secret) throws IOException {
        super(secret);
    }

    public BasicKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange, null);
    }

    public BasicKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(secret, portRange, sslContext);
    }
}
