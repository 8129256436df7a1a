/*
 * Stand-in for the SAML client library class SAMLInit, which the registries of this build do not
 * serve: there is no XML security engine to set up, so initialization does nothing.
 */
package com.lastpass.saml;

public class SAMLInit {
    public static void initialize() {
    }
}
