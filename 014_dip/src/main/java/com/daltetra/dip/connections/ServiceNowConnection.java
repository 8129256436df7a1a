/*
 * Defines a read-only ServiceNow connection that authenticates with either a username and password
 * or OAuth2 client credentials, always as global credentials. checkConfiguration validates the
 * instance URL and the fields required by the chosen auth type; baseUrl and getTokenEndpoint
 * derive the OAuth endpoints from that URL. Secrets are encrypted and decrypted under matching
 * field labels. getResolvedOAuth2Credential decrypts the secrets, checks the token endpoint
 * against the IP blacklist, then runs a client-credentials grant.
 * getFullyResolvedCredentials_internal picks the basic credential or the OAuth2 token according to
 * authType.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ServiceNowConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithBasicCredential, ConnectionWithOAuth2Credentials {
    public static final String connectionType = "ServiceNow";
    private static final String OAUTH_AUTHORIZATION_ENDPOINT_PATH = "/oauth_auth.do";

    public enum AuthType {
        BASIC,
        OAUTH2
    }

    public static class ServiceNowParams extends DkuConnectionParams {
        public String instanceUrl;
        public AuthType authType = AuthType.BASIC;
        public String username;
        public String password;
        public String clientId;
        public String clientSecret;
        public String tokenEndpoint;
        public String scope;
        public boolean trustAnySSLCertificate;
    }

    public ServiceNowParams params = new ServiceNowParams();

    /**
     * Turns off writing, managed datasets, managed folders and knowledge banks, so the connection
     * can only be read from.
     */
    public ServiceNowConnection() {
        super();
        allowWrite = false;
        allowManagedDatasets = false;
        allowManagedFolders = false;
        allowKnowledgeBanks = false;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public void checkConfiguration() {
        if (StringUtils.isBlank(params.instanceUrl))
            throw new IllegalArgumentException("ServiceNow instance URL is required");
        // URI.create throws IllegalArgumentException on a malformed URL, which matches the
        // exception type of the explicit checks below.
        URI uri = URI.create(params.instanceUrl);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || StringUtils.isBlank(uri.getHost()) || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (StringUtils.isNotBlank(uri.getPath()) && !"/".equals(uri.getPath())))
            throw new IllegalArgumentException("ServiceNow instance URL must be an HTTPS origin without a path, query, or credentials");
        if (params.authType == null || credentialsMode == null)
            throw new IllegalArgumentException("ServiceNow authentication mode is required");
        // Both auth types read secrets from this connection's params, so per-user credential modes
        // are rejected.
        if (credentialsMode != DSSConnection.CredentialsMode.GLOBAL)
            throw new IllegalArgumentException("ServiceNow authentication requires global credentials");
        if (params.authType == AuthType.BASIC) {
            if (StringUtils.isBlank(params.username) || StringUtils.isBlank(params.password))
                throw new IllegalArgumentException("ServiceNow user and password are required for Basic authentication");
        } else {
            if (StringUtils.isBlank(params.clientId) || StringUtils.isBlank(params.clientSecret))
                throw new IllegalArgumentException("ServiceNow client ID and secret are required for OAuth authentication");
            URI tokenUri = URI.create(getTokenEndpoint());
            // Unlike the instance URL, the token endpoint may carry a path and a query string,
            // because the default endpoint adds "/oauth_token.do".
            if (!"https".equalsIgnoreCase(tokenUri.getScheme()) || StringUtils.isBlank(tokenUri.getHost())
                    || tokenUri.getRawUserInfo() != null || tokenUri.getRawFragment() != null)
                throw new IllegalArgumentException("ServiceNow OAuth token endpoint must use HTTPS without credentials or a fragment");
        }
    }

    /** Instance URL with trailing slashes removed */
    public String baseUrl() {
        return params.instanceUrl.replaceAll("/+$", "");
    }

    public String getTokenEndpoint() {
        return org.apache.commons.lang.StringUtils.defaultIfBlank(params.tokenEndpoint, baseUrl() + "/oauth_token.do");
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        return params.authType == AuthType.BASIC;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.username, params.password);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // CLIENT_SECRET_POST sends the client ID and secret in the token request body rather than
        // in an Authorization header.
        return new OAuth2Client.Builder()
                .authorizationEndpoint(baseUrl() + OAUTH_AUTHORIZATION_ENDPOINT_PATH)
                .tokenEndpoint(getTokenEndpoint())
                .clientAuthMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .clientId(params.clientId)
                .clientSecret(params.clientSecret)
                .scope(params.scope)
                .proxy(proxySettings)
                .trustAllSSLCertificates(params.trustAnySSLCertificate)
                .build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Delegates with a context built from authCtx only, leaving the second argument null.
        return getResolvedOAuth2Credential(new CredentialResolutionContext(authCtx, null));
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        // Decryption must happen first, so the client secret passed to the OAuth2 client is in
        // plain text.
        decryptFields(ctx, getPasswordEncryptionService());
        try {
            // The blacklist check runs before any network call, so a blocked token endpoint fails
            // without a request being sent.
            IPBlacklistVerifier.validateUriNotBlacklisted(getTokenEndpoint(), getProxySettings());
            OAuth2Client client = buildOAuth2ClientForTokenRequest(getProxySettings(), ctx.authCtx);
            OAuth2Client.AccessTokenResult accessToken = client.acquireAccessTokenResultWithClientCredentialsGrant(ctx.useTokenCache);
            // When the token has no expiry, a plain credential is returned. Otherwise the expiry
            // is passed on as epoch milliseconds.
            if (accessToken.getExpiresOn() == null)
                return new ICredentialsService.OAuth2Credential(accessToken.getAccessToken());
            return new ICredentialsService.OAuth2CredentialWithExpiry(accessToken.getAccessToken(), accessToken.getExpiresOn().getTime());
        } catch (com.daltetra.dip.exceptions.DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get ServiceNow OAuth2 access token", e);
        } catch (DKUSecurityRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get ServiceNow OAuth2 access token", e);
        }
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Chooses the credential by authType. If the caller asks for a class that does not match
        // that type, clazz.cast throws ClassCastException.
        return clazz.cast(actuallyHasBasicCredential() ? getGlobalCredential() : getResolvedOAuth2Credential(ctx));
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService crypto, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Both secrets are encrypted whatever the auth type. The field labels "Password" and
        // "OAuth2 client secret" must match those used in decryptLocalFields.
        params.password = crypto.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(getType(), name).field("Password").build(), params.password);
        params.clientSecret = crypto.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(getType(), name).field("OAuth2 client secret").build(), params.clientSecret);
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService crypto) {
        params.password = crypto.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(getType(), name).field("Password").build(), params.password);
        params.clientSecret = crypto.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(getType(), name).field("OAuth2 client secret").build(), params.clientSecret);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // No custom properties are exposed for this connection.
        return List.of();
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService cts) {
        return cts.testServiceNow(this, authCtx);
    }
}
