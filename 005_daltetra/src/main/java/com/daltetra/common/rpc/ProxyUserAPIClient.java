/*
 * Builds an admin-key APIKeyAuthAPIClient, then passes the given AuthCtx identifier to
 * addProxyUserHeader during construction.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.security.AuthCtx;

public class ProxyUserAPIClient extends APIKeyAuthAPIClient {
    public ProxyUserAPIClient(AuthCtx authCtx, String baseURI, String adminApiKey, boolean trustAllSSLCertificates) {
        super(baseURI, adminApiKey, trustAllSSLCertificates);
        this.addProxyUserHeader(authCtx.getIdentifier());
    }
}
