/*
 * Stand-in for the SAML client library class SAMLClient, which the registries of this build do not
 * serve: holds the service provider and identity provider settings, while every exchange with the
 * identity provider is refused because SAML sign-in is not available in this build.
 */
package com.lastpass.saml;

public class SAMLClient {
    private static final String NOT_AVAILABLE = "SAML sign-in is not available in this build";

    private final SPConfig spConfig;
    private final IdPConfig idpConfig;

    public SAMLClient(SPConfig spConfig, IdPConfig idpConfig) {
        this.spConfig = spConfig;
        this.idpConfig = idpConfig;
    }

    public SPConfig getSPConfig() {
        return spConfig;
    }

    public IdPConfig getIdPConfig() {
        return idpConfig;
    }

    public String generateAuthnRequest(String requestId) throws SAMLException {
        throw new SAMLException(NOT_AVAILABLE);
    }

    public AttributeSet validateResponse(String authnResponse) throws SAMLException {
        throw new SAMLException(NOT_AVAILABLE);
    }
}
