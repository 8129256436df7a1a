/*
 * Base for intercom controllers that return a connection's resolved credentials, fresh cloud
 * access tokens or private-key file timestamps. Subclasses decide how a request is authenticated
 * (getAuthCtxUsage) and whether that identity may see a given connection (isAuthenticationValid).
 * Each public method follows the same path. It opens the AuthCtxUsage in try-with-resources and
 * loads the named connection in a short read transaction. It throws UnauthorizedException with
 * code "connection-details-denied" when the subclass check fails, then applies checks on
 * connection type and auth type. Finally it writes a JSON result to the response. The AuthCtxUsage
 * stays open until the response has been written.
 */
package com.daltetra.dip.server.intercom.common;

import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.GoogleCredentialCache;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConnectionsIntercomControllerBase extends DIPInternalControllerBase {

    @Autowired
    protected ConnectionsDAO connectionsDAO;

    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected TicketAuthService authService;

    @Autowired
    protected PasswordEncryptionService cryptoService;

    /**
     * Called only after the connection is loaded, so an implementation can judge per connection;
     * returning false makes every public method throw UnauthorizedException with code
     * "connection-details-denied".
     */
    protected abstract boolean isAuthenticationValid(AuthCtx authCtx, DSSConnection conn, HttpServletRequest req) throws IOException;

    /**
     * The returned usage is closed by try-with-resources in each public method, after the JSON
     * response is written or when an exception propagates.
     */
    protected abstract AuthCtxUsage getAuthCtxUsage(HttpServletRequest req) throws IOException, DKUSecurityException;

    /**
     * Resolves the connection's credentials with a context carrying the caller, projectKey, the
     * token-cache flag and the requested secret visibility, and serializes them as a plain Object
     * so any connection type's credential shape is written.
     */
    public void getFullyResolvedCredentials(HttpServletRequest req, HttpServletResponse resp,
                                           String name, String projectKey, boolean useTokenCache, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws Exception {
        DSSConnection conn;
        try (AuthCtxUsage tu = getAuthCtxUsage(req)) {
            // The transaction covers only the lookup; credential resolution and writing happen
            // after it closes.
            try (Transaction t = transactionService.beginRead()) {
                conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), name);
            }

            if (!isAuthenticationValid(tu.getAuthCtx(), conn, req)) {
                throw new UnauthorizedException("You may not read details of connection " + name, "connection-details-denied");
            }

            writeJSON(resp, conn.getFullyResolvedCredentials(
                    new ConnectionWithBasicCredential.CredentialResolutionContext(tu.getAuthCtx(), projectKey).withUseTokenCache(useTokenCache).withSecretVisibility(secretVisibility),
                    Object.class));
        }
    }

    /**
     * Only a Google-auth connection configured for ENVIRONMENT (default) credentials passes; the
     * token is then fetched from the metadata server through GoogleCredentialCache.
     */
    public void refreshGoogleDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try (AuthCtxUsage tu = getAuthCtxUsage(req)) {
            DSSConnection conn;
            try (Transaction t = transactionService.beginRead()) {
                conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), name);
            }

            if (!isAuthenticationValid(tu.getAuthCtx(), conn, req)) {
                throw new UnauthorizedException("You may not read details of connection " + name, "connection-details-denied");
            }

            // A connection of another type is refused with the same denial code as an
            // authorization failure, but with a different message.
            if (!(conn instanceof ConnectionWithGoogleAuthCredentials)) {
                throw new UnauthorizedException("You may not refresh details of connection " + name, "connection-details-denied");
            }

            if (((ConnectionWithGoogleAuthCredentials) conn).getGoogleAuth2NonResolvedParams().getAuthType() != ConnectionWithGoogleAuthCredentials.AuthType.ENVIRONMENT) {
                throw new UnauthorizedException("Connection " + name + " is not using default credentials", "connection-details-denied");
            }

            // Beyond the checks above, no setting of the connection is used to obtain this token.
            writeJSON(resp, GoogleCredentialCache.getTokenFromMetadataServer());
        }
    }

    /**
     * Looks up both the requested connection and the onBehalf connection. Credentials are resolved
     * from the first and then passed with it to the second, which must be an IcebergConnection, to
     * build a load-credentials JSON response.
     */
    public void refreshAccessTokenForIceberg(HttpServletRequest req, HttpServletResponse resp,
            String name, String projectKey, boolean useTokenCache, DKUSecretAccessCtx.SecretVisibility secretVisibility, String onBehalf) throws Exception {
        try (AuthCtxUsage tu = getAuthCtxUsage(req)) {
            DSSConnection conn, onBehalfConn;
            // Both lookups share one read transaction and use the same caller identity.
            try (Transaction t = transactionService.beginRead()) {
                conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), name);
                onBehalfConn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), onBehalf);
            }

            // isAuthenticationValid receives only conn; onBehalfConn is checked below for its
            // type.
            if (!isAuthenticationValid(tu.getAuthCtx(), conn, req)) {
                throw new UnauthorizedException("You may not read details of connection " + name, "connection-details-denied");
            }

            // A non-Iceberg onBehalf connection raises DKUSecurityException with its class name,
            // not UnauthorizedException.
            if (!(onBehalfConn instanceof IcebergConnection)) {
                throw new DKUSecurityException("Unexpected connection to fetch credentials on behalf of: " + onBehalfConn.getClass().getCanonicalName());
            }
            Object rawCreds = conn.getFullyResolvedCredentials(
                new ConnectionWithBasicCredential.CredentialResolutionContext(tu.getAuthCtx(), projectKey).withUseTokenCache(useTokenCache).withSecretVisibility(secretVisibility),
                Object.class
            );
            // A new resolution context with the same projectKey, cache flag and visibility is
            // built for the Iceberg side.
            JsonObject icebergCreds = ((IcebergConnection) onBehalfConn).makeLoadCredentialsResponse(
                new ConnectionWithBasicCredential.CredentialResolutionContext(tu.getAuthCtx(), projectKey).withUseTokenCache(useTokenCache).withSecretVisibility(secretVisibility),
                rawCreds,
                conn
            );
            writeJSON(resp, icebergCreds);
        }
    }

    /**
     * Accepts only an Azure-auth connection set to ENVIRONMENT. It builds a token request from the
     * given claims, scopes and tenant, obtains a token from the default Azure credential under the
     * connection's proxy settings, and writes it in serializable form.
     */
    public void refreshAzureDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp,
                                                         String name, String claims, List<String> scopes, String tenantId) throws Exception {
        try (AuthCtxUsage tu = getAuthCtxUsage(req)) {
            DSSConnection conn;
            try (Transaction t = transactionService.beginRead()) {
                conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), name);
            }

            if (!isAuthenticationValid(tu.getAuthCtx(), conn, req)) {
                throw new UnauthorizedException("You may not read details of connection " + name, "connection-details-denied");
            }

            if (!(conn instanceof ConnectionWithAzureAuthCredentials)) {
                throw new UnauthorizedException("You may not refresh details of connection " + name, "connection-details-denied");
            }

            if (((ConnectionWithAzureAuthCredentials) conn).getAzureAuth2NonResolvedParams().getAuthType() != ConnectionWithAzureAuthCredentials.AuthType.ENVIRONMENT) {
                throw new UnauthorizedException("Connection " + name + " is not using default credentials", "connection-details-denied");
            }

            // claims, scopes and tenantId are copied into the request exactly as received,
            // including null values.
            TokenRequestContext requestCtx = new TokenRequestContext();
            requestCtx.setClaims(claims);
            requestCtx.setScopes(scopes);
            requestCtx.setTenantId(tenantId);

            // getTokenSync blocks the request thread until the token is obtained or the call
            // throws.
            AccessToken accessToken = ConnectionWithAzureAuthCredentials.getDefaultAzureCredential(conn.getProxySettings())
                    .getTokenSync(requestCtx);
            ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.fromEnvironmentToken(accessToken);
            writeJSON(resp, creds);
        }
    }

    /**
     * Writes the private key file's modification time in milliseconds since the epoch, or 0 when
     * there is no path or no file, for any Google-auth connection that is not OAUTH.
     */
    public void getPrivateKeyLastModified(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try (AuthCtxUsage tu = getAuthCtxUsage(req)) {
            DSSConnection conn;
            try (Transaction t = transactionService.beginRead()) {
                conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), name);
            }

            if (!isAuthenticationValid(tu.getAuthCtx(), conn, req)) {
                throw new UnauthorizedException("You may not read details of connection " + name, "connection-details-denied");
            }

            if (!(conn instanceof ConnectionWithGoogleAuthCredentials)) {
                throw new UnauthorizedException("You may not refresh details of connection " + name, "connection-details-denied");
            }

            // Only OAUTH is refused, so ENVIRONMENT and other auth types continue, and their key
            // path may be absent.
            if (((ConnectionWithGoogleAuthCredentials) conn).getGoogleAuth2NonResolvedParams().getAuthType() == ConnectionWithGoogleAuthCredentials.AuthType.OAUTH) {
                throw new UnauthorizedException("Connection " + name + " cannot be using a private key", "connection-details-denied");
            }

            String currentKeyPath = ((ConnectionWithGoogleAuthCredentials) conn).getPrivateKeyPathOrNull();
            long lastModified;
            // isBlank treats null, empty and whitespace-only paths alike, so a connection without
            // a key path yields 0.
            if (StringUtils.isBlank(currentKeyPath)) {
                lastModified = 0L;
            } else {
                File currentKey = new File(currentKeyPath);
                if (currentKey.exists()) {
                    // File.lastModified also returns 0 on an I/O error, so the caller cannot tell
                    // a missing key apart from an unreadable timestamp.
                    lastModified = currentKey.lastModified();
                } else {
                    lastModified = 0L;
                }
            }

            writeJSON(resp, lastModified);
        }
    }

}
