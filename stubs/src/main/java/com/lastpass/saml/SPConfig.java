/*
 * Stand-in for the SAML client library class SPConfig, which the registries of this build do not
 * serve: holds the service provider settings it is given.
 */
package com.lastpass.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SPConfig {
    private String entityId;
    private String acs;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setAcs(String acs) {
        this.acs = acs;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
