/*
 * Stand-in for the SAML client library class SAMLUtils, which the registries of this build do not
 * serve: only the request id generator that the product calls.
 */
package com.lastpass.saml;

import java.security.SecureRandom;

public class SAMLUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh request id: an underscore (ids must not start with a digit) and 40 hex digits. */
    public static String generateRequestId() {
        final byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        final StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }
}
