package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;

public interface ConnectionWithPerUserOAuth2Credentials extends ConnectionWithOAuth2Credentials {
    static final DKULogger logger = DKULogger.getLogger("dip.oauth2");

    /** Flag that indicates if the current values of the connection lead to a per-user OAuth2 credential.
     * Override with the logic that detects if the connection params lead to an oauth2 configuration requiring user interaction.
     */
    boolean actuallyHasPerUserOAuth2Credential();

    /** flags if refresh tokens are rotated when renewed */
    boolean hasRefreshTokenRotation();

    /** Name of the personal credential to display in exception messages */
    String getNameForCredentials();

    /** Default implementation to retrieve an access token using the stored refresh token. When refresh tokens are rotated,
     * a named lock serializes the renewals for the same credential, client and user.
     * @throws ParseException
     * @throws IOException
     * @throws URISyntaxException
     */
    default OAuth2Client.AccessTokenResult getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ConnectionWithBasicCredential.CredentialResolutionContext ctx, OAuth2Client oAuth2Client, boolean useOIDCIdToken)
            throws URISyntaxException, IOException, ParseException, DKUSecurityException {
        // The lock stays null when refresh tokens are not rotated, so renewals then run
        // concurrently.
        AutoCloseableLock lock = null;
        if(hasRefreshTokenRotation()) {
            // The key combines the credential name, client id and auth context, so renewals for
            // the same stored refresh token run one at a time. With rotation, concurrent renewals
            // would each redeem the same refresh token.
            lock = NamedLock.acquire(getNameForCredentials() + " " + oAuth2Client.getClientId() + " " + ctx.authCtx.toString());
        }
        try {
            // This cast requires the stored credential to be a refresh-token credential; any other
            // kind throws ClassCastException.
            String refreshToken = ((ICredentialsService.OAuthRefreshTokenCredential)ConnectionCredentialUtils.getDecryptedCredential_autoTXN((DSSConnection)this, ctx))
                                        .refreshToken;
            // lock != null tells the helper whether this renewal is running under the rotation
            // lock.
            return PerUserOAuth2Helper.acquireAccessTokenFromRefreshTokenAndUpdate(ctx.authCtx, oAuth2Client, refreshToken, useOIDCIdToken, lock != null, ((DSSConnection)this).name, "connection");
        } catch (DKUSecurityException e) {
            // Properly identify caller and connection
            throw e
                    .withPayload("connectionName", getNameForCredentials())
                    .withPayload("user", ctx.authCtx.getDSSUserForImpersonation())
                    .withPayload("sameUser", ctx.authCtx.isUserSameAsParent());
        } finally {
            // The lock is released in finally, so a failed renewal never leaves it held.
            if(lock != null) {
                lock.close();
            }
        }
    }

    /**
     * This wraps the auth context in a resolution context with a null second argument.
     */
    public default OAuth2Client.AccessTokenResult getAccessTokenFromRefreshTokenAndUpdateIfNeeded(AuthCtx authCtx, OAuth2Client oAuth2Client, boolean useOIDCIdToken) throws URISyntaxException, IOException, ParseException, DKUSecurityException {
        return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), oAuth2Client, useOIDCIdToken);
    }

    /** Default implementation to retrieve an access using the resource owner password flow.
     * @throws IOException
     * @throws ParseException
     * @throws URISyntaxException
     */
    default OAuth2Client.AccessTokenResult getAccessTokenFromFromResourceOwnerPassword(ConnectionWithBasicCredential.CredentialResolutionContext ctx, OAuth2Client oAuth2Client, boolean useOIDCIdToken)
            throws URISyntaxException, IOException, ParseException, DKUSecurityException {
        String userName, password;
        try {
            ICredentialsService.BasicCredential credential = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN((DSSConnection)this, ctx);
            userName = credential.user;
            password = credential.password;
        } catch (IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get username/password credentials", e);
        }

        // Only null is rejected here, so an empty user name or password is still sent to the token
        // endpoint.
        if (userName == null) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "The connection has no username defined");
        }
        if (password == null) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "The connection has no password defined");
        }
        // The fifth argument is the connection name and user name joined by a hyphen, for example
        // "conn" and "svc" give "conn-svc".
        return oAuth2Client.acquireAccessTokenResultFromResourceOwnerPassword(ctx.authCtx, userName, password, ((DSSConnection) this).name + "-" + userName, useOIDCIdToken);
    }
}
