/*
 * Stand-in for the SAML client library class SAMLException, which the registries of this build
 * do not serve: a failed SAML configuration step or sign-in exchange.
 */
package com.lastpass.saml;

public class SAMLException extends Exception {
    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
