/*
 * Configures a read-only Salesforce connection that authenticates only through OAuth2, and builds
 * authenticated clients for several Salesforce APIs. Each access token comes from one of two
 * flows. In `PER_USER` mode it is obtained from the user's refresh token, with PKCE, a
 * configurable scope and overridable endpoints. In every other mode it comes from a
 * client-credentials grant against the org URL. Each URL passes through `getValidatedEndpoint`,
 * which rejects blank, unparseable, non-https or host-less values with an
 * `IllegalArgumentException`. A connection property can switch off the access-token cache, and it
 * is enabled when the property is unset.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.infras.salesforce.SalesforceAgentAPIClient;
import com.daltetra.dip.mira.infras.salesforce.SalesforceData360Client;
import com.daltetra.dip.mira.infras.salesforce.SalesforceHttpClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SalesforceConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    public static final String connectionType = "Salesforce";

    private static final String OAUTH2_AUTHORIZE_PATH = "/services/oauth2/authorize";
    private static final String OAUTH2_TOKEN_PATH = "/services/oauth2/token";
    /**
     * Used only in `PER_USER` mode, and only when the property named below is not set on the
     * connection.
     */
    private static final String DEFAULT_PER_USER_OAUTH2_SCOPE = "api refresh_token web chatbot_api sfap_api";
    private static final String PER_USER_OAUTH2_SCOPE_PROPERTY = "dku.connection.salesforce.oauth.perUser.scope";

    public enum AuthType {OAUTH2}

    /**
     * `authorizationEndpoint` and `tokenEndpoint` are optional overrides. When blank, they fall
     * back to the org URL plus the matching OAuth2 path.
     */
    public static class Params extends DkuConnectionParams {
        public AuthType authType = AuthType.OAUTH2;

        public String orgUrl;
        public boolean trustAllSSLCertificates;
        public String clientId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    /**
     * The result of credential resolution: the validated org base URL and one access token.
     */
    public static class SerializableSalesforceCredentials {
        public AuthType authType;
        public String effectiveBaseUrl;
        public String accessToken;
    }

    public Params params = new Params();

    public SalesforceConnection() {
        // Writing and managed datasets, folders and knowledge banks are all disabled, so the
        // connection can only be read from.
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // `clazz` must accept `SerializableSalesforceCredentials`; for example `Object.class`
        // passes, but an unrelated credential class throws.
        if (!clazz.isAssignableFrom(SerializableSalesforceCredentials.class)) {
            throw new IllegalArgumentException("Unsupported Salesforce credentials type: " + clazz);
        }

        SerializableSalesforceCredentials creds = new SerializableSalesforceCredentials();
        creds.authType = params.authType;
        // Validates the org URL on every resolution, so a blank or non-https URL fails here before
        // any token request.
        creds.effectiveBaseUrl = getNormalizedOrgUrl();

        // Whether the cache is used follows the caller's `useTokenCache` flag. It is further gated
        // by the cache property for client-credentials tokens only.
        creds.accessToken = getAccessTokenWithCurrentParams(ctx, this.getProxySettings(), ctx.useTokenCache).getAccessToken();
        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService crypto, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The client secret is the only field encrypted. Its secret-access context records the
        // acting user, this connection's type and name, and the field label.
        params.clientSecret = crypto.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
            .authCtx(authCtx)
            .connection(this.type, this.name)
            .field("Client secret")
            .build(), params.clientSecret);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService crypto) {
        // Mirrors `encryptLocalFields`, using the secret visibility carried by the resolution
        // context.
        params.clientSecret = crypto.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx)
            .connection(this.type, this.name)
            .field("Client secret")
            .build(), params.clientSecret);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext c) {
        // Every string setting is expanded. `authType`, `trustAllSSLCertificates` and the custom
        // properties are left untouched.
        params.orgUrl = c.expand(params.orgUrl);
        params.clientId = c.expand(params.clientId);
        params.clientSecret = c.expand(params.clientSecret);
        params.authorizationEndpoint = c.expand(params.authorizationEndpoint);
        params.tokenEndpoint = c.expand(params.tokenEndpoint);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) {
        return connectionsTestService.testSalesforce(this, authCtx);
    }

    public SalesforceHttpClient getClient(AuthCtx authCtx, int defaultTimeout, int defaultIdleTimeout) throws DKUSecurityException, IOException, SQLException {
        // Credentials are resolved once for the base URL. The lambda repeats the full resolution,
        // including a token request, each time the client invokes it.
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return new SalesforceHttpClient(
                creds.effectiveBaseUrl,
                this.getProxySettings(),
                () -> getClientCredentials(authCtx).accessToken,
                params.trustAllSSLCertificates,
                defaultTimeout,
                defaultIdleTimeout
        );
    }

    /**
     * Uses the given token as-is; this client has no way to obtain a new one.
     */
    public SalesforceHttpClient getClient(SerializableSalesforceCredentials creds, int defaultTimeout, int defaultIdleTimeout) {
        return new SalesforceHttpClient(
                creds.effectiveBaseUrl,
                this.getProxySettings(),
                creds.accessToken,
                params.trustAllSSLCertificates,
                defaultTimeout,
                defaultIdleTimeout
        );
    }

    public SalesforceData360Client getData360Client(AuthCtx authCtx, int defaultTimeout, int defaultIdleTimeout) throws DKUSecurityException, IOException, SQLException {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        // Built the same way as the `AuthCtx` overload of `getClient`: the base URL is resolved
        // once and the lambda re-resolves the token on each invocation.
        return new SalesforceData360Client(
                creds.effectiveBaseUrl,
                this.getProxySettings(),
                () -> getClientCredentials(authCtx).accessToken,
                params.trustAllSSLCertificates,
                defaultTimeout,
                defaultIdleTimeout
        );
    }

    public SalesforceData360Client getData360Client(SerializableSalesforceCredentials creds, int defaultTimeout, int defaultIdleTimeout) {
        return new SalesforceData360Client(
                creds.effectiveBaseUrl,
                this.getProxySettings(),
                creds.accessToken,
                params.trustAllSSLCertificates,
                defaultTimeout,
                defaultIdleTimeout
        );
    }

    /**
     * Unlike the other `AuthCtx` overloads, this one resolves credentials once and passes a fixed
     * token rather than a re-resolving lambda.
     */
    public SalesforceAgentAPIClient getAgentAPIClient(AuthCtx authCtx, int defaultTimeoutMs, int defaultIdleTimeoutMs) throws DKUSecurityException, IOException, SQLException  {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return getAgentAPIClient(creds, defaultTimeoutMs, defaultIdleTimeoutMs);
    }

    private SerializableSalesforceCredentials getClientCredentials(AuthCtx authCtx) throws DKUSecurityException, IOException, SQLException {
        // Goes through the public `getFullyResolvedCredentials` with a context built from the auth
        // context alone and a null second argument.
        return getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableSalesforceCredentials.class);
    }

    public SalesforceAgentAPIClient getAgentAPIClient(SerializableSalesforceCredentials creds, int defaultTimeoutMs, int defaultIdleTimeoutMs) {
        return new SalesforceAgentAPIClient(
                creds.effectiveBaseUrl,
                this.getProxySettings(),
                creds.accessToken,
                params.trustAllSSLCertificates,
                defaultTimeoutMs,
                defaultIdleTimeoutMs);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // In `PER_USER` mode, the authorization endpoint honours the override, the scope comes
        // from properties and PKCE is on. In any other mode, the authorization endpoint is always
        // the org URL plus the authorize path, the scope is null and PKCE is off. The token
        // endpoint uses `getTokenEndpoint` in both modes.
        var builder = new OAuth2Client.Builder()
                .authorizationEndpoint(credentialsMode == CredentialsMode.PER_USER ? getAuthorizationEndpoint() : getNormalizedOrgUrl() + OAUTH2_AUTHORIZE_PATH)
                .tokenEndpoint(getTokenEndpoint())
                .clientId(params.clientId)
                .scope(credentialsMode == CredentialsMode.PER_USER ? getPerUserOAuth2Scope(authCtx) : null)
                .proxy(proxySettings)
                .trustAllSSLCertificates(params.trustAllSSLCertificates)
                .usePkce(credentialsMode == CredentialsMode.PER_USER)
                .useAccessTokenCache(isTokenCacheEnabled(authCtx));

        // The secret is set only when it is non-blank, so a connection with no secret yields a
        // client without one.
        if (StringUtils.isNotBlank(params.clientSecret)) {
            builder.clientSecret(params.clientSecret);
        }
        return builder.build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Both overloads request a cached token. That request is still subject to the cache
        // property in the client-credentials flow.
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithCurrentParams(authCtx, this.getProxySettings(), true).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithCurrentParams(ctx, this.getProxySettings(), true).getAccessToken());
    }

    private OAuth2Client.AccessTokenResult getAccessTokenWithCurrentParams(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken) {
        return getAccessTokenWithCurrentParams(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings, useCachedAccessToken);
    }

    private OAuth2Client.AccessTokenResult getAccessTokenWithCurrentParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings, boolean useCachedAccessToken) {
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            // The cache is used only when both the caller and the connection property allow it.
            // `useCache` affects only the client-credentials branch.
            boolean useCache = useCachedAccessToken && isTokenCacheEnabled(ctx.authCtx);
            // In per-user mode the token comes from the stored refresh token, with `false` passed
            // as the last argument.
            return (credentialsMode == CredentialsMode.PER_USER)
                    ? getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false)
                    : oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
        } catch (DKUSecurityException e) {
            // Security failures keep their own error code, while URI, parse and I/O failures are
            // reported as an invalid connection configuration. Both are rethrown unchecked.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
  }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // A per-user OAuth2 credential exists exactly when the credentials mode is `PER_USER`.
        return credentialsMode == CredentialsMode.PER_USER;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return false;
    }

    @Override
    public String getOAuth2ClientId() {
        return params.clientId;
    }

    private String getPerUserOAuth2Scope(AuthCtx authCtx) {
        return this.getDkuPropertiesAsParams(authCtx)
                .getParam(PER_USER_OAUTH2_SCOPE_PROPERTY, DEFAULT_PER_USER_OAUTH2_SCOPE, true);
    }

    private String getNormalizedOrgUrl() {
        return getValidatedEndpoint(params.orgUrl, "Salesforce org URL");
    }

    private String getAuthorizationEndpoint() {
        // With a blank override, the endpoint is the normalized org URL followed by
        // `/services/oauth2/authorize`. The result is validated again, so an override must itself
        // be an https URL with a host.
        String fullEndpointUrl = StringUtils.defaultIfBlank(params.authorizationEndpoint, getNormalizedOrgUrl() + OAUTH2_AUTHORIZE_PATH);
        return getValidatedEndpoint(fullEndpointUrl, "Salesforce OAuth2 authorization endpoint");
    }

    private String getTokenEndpoint() {
        String fullEndpointUrl = StringUtils.defaultIfBlank(params.tokenEndpoint, getNormalizedOrgUrl() + OAUTH2_TOKEN_PATH);
        return getValidatedEndpoint(fullEndpointUrl, "Salesforce OAuth2 token endpoint");
    }

    /**
     * First normalizes the URL. It then rejects a blank result, text that `java.net.URI` cannot
     * parse, any scheme other than https, and a missing host. The parse error message quotes the
     * raw input rather than the normalized one.
     */
    private String getValidatedEndpoint(String endpoint, String fieldName) {
        String normalizedEndpoint = SalesforceHttpClient.normalizeBaseUrl(endpoint);
        if (StringUtils.isBlank(normalizedEndpoint)) {
            throw ErrorContext.iae(fieldName + " can't be empty");
        }

        URI uri;
        try {
            uri = new URI(normalizedEndpoint);
        } catch (URISyntaxException e) {
            throw ErrorContext.iae("Invalid " + fieldName + ": " + endpoint, e);
        }

        // The comparison ignores case, so an uppercase `HTTPS` scheme passes. A relative URL has a
        // null scheme and is rejected.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw ErrorContext.iae(fieldName + " must start with https://");
        }
        if (StringUtils.isBlank(uri.getHost())) {
            throw ErrorContext.iae(fieldName + " must include a host");
        }
        return normalizedEndpoint;
    }

    private com.daltetra.dip.utils.Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        // The properties are converted again on every call, so each token-cache or scope check
        // reads the current property values.
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(this.getDkuProperties(authCtx));
    }

    private boolean isTokenCacheEnabled(AuthCtx authCtx) {
        // The property defaults to true, so the access-token cache is on unless it is explicitly
        // disabled.
        return getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
    }
}
