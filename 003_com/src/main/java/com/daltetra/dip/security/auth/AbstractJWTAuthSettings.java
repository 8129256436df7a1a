/*
 * Configuration for validating JWTs: the expected issuer, audience and scope, where the scope
 * claim sits and in which shape, and where verification keys come from, either fetched from
 * jwksUri under connect, read and size limits or parsed from the inline jwksSet string. getJWKSet
 * parses jwksSet lazily and keeps the result in a transient field that equals and hashCode leave
 * out, so two settings objects compare equal whenever all their public values match.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;
import java.util.Objects;

public abstract class AbstractJWTAuthSettings {

    public enum KeysFormat {
        JWKS_URI,
        STATIC_JWKS
    }

    public String issuer;
    public KeysFormat keysFormat = KeysFormat.JWKS_URI;
    public String jwksUri;
    public int jwkUriConnectTimeout = 500;
    public int jwkUriReadTimeout = 500;
    public int jwkUriSizeLimit = 50 * 1024;
    public boolean disableSSLCertificatesCheck = false;
    public String jwksSet;
    public String audience;
    public String scope;

    public enum ScopeClaimFormat {
        STRING,
        ARRAY
    }
    /**
     * STRING reads the claim as one space-separated string, ARRAY reads it as a string array;
     * JWTAuthHelper.verifyClaims applies this choice.
     */
    public ScopeClaimFormat scopeClaimFormat = ScopeClaimFormat.STRING;
    public String scopeClaimKey = "scope";
    public String clientIdClaimKey;

    private transient JWKSet jwkSetParsed = null;
    
    /**
     * Parses on the first call only and returns the cached set afterwards, so jwksSet must hold
     * its final value before then; a ParseException leaves the cache empty and the next call
     * parses again.
     */
    public JWKSet getJWKSet() throws ParseException {
        if (jwkSetParsed == null) {
            jwkSetParsed = JWKSet.parse(jwksSet);
        }

        return jwkSetParsed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractJWTAuthSettings that = (AbstractJWTAuthSettings) o;
        return jwkUriConnectTimeout == that.jwkUriConnectTimeout && jwkUriReadTimeout == that.jwkUriReadTimeout && jwkUriSizeLimit == that.jwkUriSizeLimit && disableSSLCertificatesCheck == that.disableSSLCertificatesCheck && Objects.equals(issuer, that.issuer) && keysFormat == that.keysFormat && Objects.equals(jwksUri, that.jwksUri) && Objects.equals(jwksSet, that.jwksSet) && Objects.equals(audience, that.audience) && Objects.equals(scope, that.scope) && scopeClaimFormat == that.scopeClaimFormat && Objects.equals(scopeClaimKey, that.scopeClaimKey) && Objects.equals(clientIdClaimKey, that.clientIdClaimKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuer, keysFormat, jwksUri, jwkUriConnectTimeout, jwkUriReadTimeout, jwkUriSizeLimit, disableSSLCertificatesCheck, jwksSet, audience, scope, scopeClaimFormat, scopeClaimKey, clientIdClaimKey);
    }
}
