package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;

/** Interface for DSSConnections that have oauth2 parameters to connect to a SaaS tool, be it for personal or global usage */
public interface ConnectionWithOAuth2Credentials {
    /** Provide a sensible default OAuth2Client. Usually connection parameters are enough to build the OAuth2Client but
     * in some cases some params may be need to be provided externally (typically the clientId & clientSecret, whose storage
     * may be user-specific). In such cases, the "provided" parameters should be overriden
     * by the caller.
     */
    OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException;

    /** Provide a OAuth2Client to request an authorization. defaults to {@link #buildDefaultOAuth2Client(ProxySettings, AuthCtx)} */
    default OAuth2Client buildOAuth2ClientForAuthorization(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Override this when the authorization request needs a different client than the default,
        // for example with externally stored client credentials.
        return buildDefaultOAuth2Client(proxySettings, authCtx);
    }

    /** Provide a OAuth2Client to request an access token. defaults to {@link #buildDefaultOAuth2Client(ProxySettings, AuthCtx)} */
    default OAuth2Client buildOAuth2ClientForTokenRequest(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // This is kept separate from buildOAuth2ClientForAuthorization so that token requests can
        // use a differently configured client.
        return buildDefaultOAuth2Client(proxySettings, authCtx);
    }

    ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx);

    /** Resolve the {@link ICredentialsService.OAuth2Credential} for a resolution context. Defaults to
     * {@link #getResolvedOAuth2Credential(AuthCtx)} with the context's auth context, so that implers only have to implement that one.
     */
    default public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        // Only the auth context is passed on, and the rest of the resolution context is dropped.
        return getResolvedOAuth2Credential(ctx.authCtx);
    }

    /**
     * Convenience method that can be overriden to access the connection's client ID.
     * @return the OAuth2 client ID.
     */
    default String getOAuth2ClientId() { return null; }
}
