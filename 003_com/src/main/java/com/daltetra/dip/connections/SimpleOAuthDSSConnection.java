/*
 * Exchanges a user's stored OAuth2 refresh token for an access token, so the connection can
 * authenticate with per-user OAuth2 credentials. getResolvedOAuth2Credential delegates to
 * getAccessToken, which runs decryptFields, builds a token-request client, then fetches the
 * refresh token through the credentials service and trades it for an access token. Checked
 * failures in either step become a CodedRuntimeException with the invalid-config code.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public abstract class SimpleOAuthDSSConnection extends SimpleSQLDSSConnectionWithBasicCredential
        implements ConnectionWithPerUserOAuth2Credentials, ConnectionWithEncryptedFields {

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Uses the connection's own proxy settings; callers needing other settings can call
        // getAccessToken directly.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()));
    }

    public String getAccessToken(AuthCtx authCtx, ProxySettings proxySettings){
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Runs before the client is built, on every call.
        decryptFields(authCtx, cryptoService);
        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, authCtx);
            return oAuth2Client.acquireAccessTokenFromRefreshToken(authCtx, getUserCredentialRefreshToken(authCtx));
        } catch (URISyntaxException | DKUSecurityException | ParseException | IOException e) {
            // All four checked failure types map to one code, keeping the cause.
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token from user's refresh token",e);
        }
    }

    private String getUserCredentialRefreshToken(AuthCtx authCtx) {
        ICredentialsService ics = SpringUtils.getBean(ICredentialsService.class);
        try {
            // The stored credential must be an OAuthRefreshTokenCredential; any other type throws
            // ClassCastException, which the catch does not wrap.
            return ((ICredentialsService.OAuthRefreshTokenCredential) ics.getDecryptedCredential_AutoTXN(authCtx, this)).refreshToken;
        } catch (IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 refresh token from user's credentials",e);
        }
    }

    private static Logger logger = Logger.getLogger("dku.oauthconnection");
}
