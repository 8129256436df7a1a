/*
 * Serves as the HTTP client's redirect strategy. The parent class computes each redirect target,
 * this class checks it against the blacklist with the proxy settings, and a refused target becomes
 * a ProtocolException, so the request fails instead of following it.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.ProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultRedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * Follows redirects like the HTTP client's default strategy, except towards a host that the IP
 * blacklist forbids (see IPBlacklistVerifier): such a redirect fails.
 */
public class DefaultRedirectStrategyWithIPBlacklist extends DefaultRedirectStrategy {
    private final ProxySettings proxySettings;

    public DefaultRedirectStrategyWithIPBlacklist(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        // The parent resolves the Location header, so even a relative redirect is checked as an
        // absolute URI.
        URI location = super.getLocationURI(request, response, context);
        try {
            IPBlacklistVerifier.validateUriNotBlacklisted(location.toString(), proxySettings);
        } catch (CodedIOException e) {
            // The overridden method may only throw ProtocolException, so the blacklist error is
            // wrapped and kept as the cause.
            throw new ProtocolException("Redirect refused: " + e.getMessage(), e);
        }
        return location;
    }
}
