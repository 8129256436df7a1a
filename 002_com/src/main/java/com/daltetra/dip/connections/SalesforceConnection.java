/*
 * Configures a read-only Salesforce org connection that serves as an LLM connection and builds
 * HTTP, Data360 and Agent API clients against the org's base URL. Credentials come from
 * getFullyResolvedCredentials_internal, which calls getAccessTokenWithCurrentParams: per-user mode
 * goes through the refresh-token flow, and every other mode uses a client-credentials grant. Every
 * org URL and OAuth2 endpoint passes getValidatedEndpoint, which requires https and a host.
 * Clients built from an AuthCtx get a BearerTokenProvider that either re-resolves credentials on
 * each call or, when token caching is enabled, reuses one snapshot until its soft expiry.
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
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;

public class SalesforceConnection extends
        AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>>
        implements ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    public static final String connectionType = "Salesforce";

    private static final String OAUTH2_AUTHORIZE_PATH = "/services/oauth2/authorize";
    private static final String OAUTH2_TOKEN_PATH = "/services/oauth2/token";
    /**
     * Space-separated scopes requested in per-user mode when the connection's custom properties do
     * not set PER_USER_OAUTH2_SCOPE_PROPERTY.
     */
    private static final String DEFAULT_PER_USER_OAUTH2_SCOPE = "api refresh_token web chatbot_api sfap_api";
    private static final String PER_USER_OAUTH2_SCOPE_PROPERTY = "dku.connection.salesforce.oauth.perUser.scope";

    /**
     * The only mode; getFullyResolvedCredentials_internal copies it into each credentials
     * snapshot.
     */
    public enum AuthType {
        OAUTH2
    }

    /**
     * The authorization and token endpoint overrides fall back to orgUrl plus the fixed OAuth2
     * path when blank. clientSecret is held encrypted between encryptLocalFields and
     * decryptLocalFields.
     */
    public static class Params extends AbstractOnlineLLMConnectionParams {
        public AuthType authType = AuthType.OAUTH2;
        public String orgUrl;
        public boolean trustAllSSLCertificates;
        public String clientId;
        public String clientSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
    }

    /**
     * Snapshot filled by getFullyResolvedCredentials_internal; either time field is Long.MAX_VALUE
     * when the token result gives no matching time, so such a token is never refreshed or treated
     * as expired.
     */
    public static class SerializableSalesforceCredentials {
        public AuthType authType;
        public String effectiveBaseUrl;
        public String accessToken;
        /** Milli epoch time after which we need to refresh the token */
        public long accessTokenRefreshAfter;
        /** Milli epoch time after which we can't use the access token anymore */
        public long accessTokenExpiresOn;
    }

    /**
     * Lets RefreshingBearerTokenProvider re-fetch a snapshot through a lambda without holding the
     * AuthCtx itself.
     */
    @FunctionalInterface
    private interface SalesforceCredentialsProvider {
        SerializableSalesforceCredentials getCredentials() throws Exception;
    }

    /**
     * Reads the cached snapshot without locking and takes the lock only once the refresh time has
     * passed.
     */
    private static final class RefreshingBearerTokenProvider implements BearerTokenProvider {
        private final SalesforceCredentialsProvider credentialsProvider;
        /**
         * Volatile so lock-free readers in getAccessToken see the snapshot most recently stored by
         * refreshAccessToken.
         */
        private volatile SerializableSalesforceCredentials credentials;

        RefreshingBearerTokenProvider(SerializableSalesforceCredentials credentials,
                                     SalesforceCredentialsProvider credentialsProvider) {
            this.credentials = credentials;
            this.credentialsProvider = credentialsProvider;
        }

        @Override
        public String getAccessToken() throws Exception {
            SerializableSalesforceCredentials currentCredentials = credentials;
            // The comparison is strict: with accessTokenRefreshAfter = now + 60000 the cached
            // token is returned, while at exactly that instant a refresh starts.
            if (currentCredentials.accessTokenRefreshAfter > System.currentTimeMillis()) {
                return currentCredentials.accessToken;
            }
            return refreshAccessToken();
        }

        /**
         * Synchronized so threads that pass the refresh time together trigger one provider call;
         * the re-check lets threads that waited on the lock return the token the previous holder
         * just stored.
         */
        private synchronized String refreshAccessToken() throws Exception {
            SerializableSalesforceCredentials currentCredentials = credentials;
            long now = System.currentTimeMillis();
            if (currentCredentials.accessTokenRefreshAfter > now) {
                return currentCredentials.accessToken;
            }
            try {
                credentials = credentialsProvider.getCredentials();
            } catch (Exception e) {
                // Example: the provider throws at now = 1000 and expiresOn = 5000, so the old
                // token is kept and, with credentials unchanged, the next call retries; with
                // expiresOn = 1000 the exception propagates.
                if (currentCredentials.accessTokenExpiresOn <= now) {
                    throw e;
                }
                // Graceful case : we couldn't refresh the token but the current access token isn't expired yet:
                // let's keep working with it and continue to attempt to refresh later.
            }
            // Either the fresh token or, after a tolerated failure, the previous one.
            return credentials.accessToken;
        }
    }

    public Params params = new Params();

    /**
     * Turns off writes, managed datasets, managed folders and knowledge banks for this connection
     * type.
     */
    public SalesforceConnection() {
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
        // isAssignableFrom accepts SerializableSalesforceCredentials or any of its supertypes,
        // such as Object; any other requested class is rejected before a token is fetched.
        if (!clazz.isAssignableFrom(SerializableSalesforceCredentials.class)) {
            throw new IllegalArgumentException("Unsupported Salesforce credentials type: " + clazz);
        }

        SerializableSalesforceCredentials creds = new SerializableSalesforceCredentials();
        // ctx.useTokenCache is combined inside getAccessTokenWithCurrentParams with the
        // connection-level cache property, so both must allow caching.
        OAuth2Client.AccessTokenResult accessTokenResult =
                getAccessTokenWithCurrentParams(ctx, getProxySettings(), ctx.useTokenCache);
        Instant refreshAfter = accessTokenResult.getSoftAccessTokenExpiryTime();
        Date expiresOn = accessTokenResult.getExpiresOn();

        creds.authType = params.authType;
        creds.effectiveBaseUrl = getNormalizedOrgUrl();
        creds.accessToken = accessTokenResult.getAccessToken();
        // A missing soft expiry gives Long.MAX_VALUE, so RefreshingBearerTokenProvider keeps
        // returning this token and never calls its provider.
        creds.accessTokenRefreshAfter = (refreshAfter != null) ? refreshAfter.toEpochMilli() : Long.MAX_VALUE;
        creds.accessTokenExpiresOn = (expiresOn != null) ? expiresOn.getTime() : Long.MAX_VALUE;

        return clazz.cast(creds);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Only the client secret is encrypted; the secret context names connection type, name and
        // the field label.
        params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Client secret").build(),
                params.clientSecret);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.clientSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Client secret").build(),
                params.clientSecret);
    }

    @Override
    public Params getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only these string fields accept variables; trustAllSSLCertificates and authType are used
        // as set.
        params.orgUrl = vc.expand(params.orgUrl);
        params.clientId = vc.expand(params.clientId);
        params.clientSecret = vc.expand(params.clientSecret);
        params.authorizationEndpoint = vc.expand(params.authorizationEndpoint);
        params.tokenEndpoint = vc.expand(params.tokenEndpoint);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) {
        return connectionsTestService.testSalesforce(this, authCtx);
    }

    public SalesforceHttpClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout)
            throws DKUSecurityException, IOException, SQLException {
        // Credentials are resolved once here so the base URL comes from them, and the same
        // snapshot seeds the token provider.
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return new SalesforceHttpClient(creds.effectiveBaseUrl, getProxySettings(),
                getClientTokenProvider(authCtx, creds), params.trustAllSSLCertificates, connectTimeout, socketTimeout);
    }

    /**
     * The client gets a fixed token string, so it never refreshes; the caller owns the lifetime of
     * creds.
     */
    public SalesforceHttpClient getClient(SerializableSalesforceCredentials creds, int connectTimeout, int socketTimeout) {
        return new SalesforceHttpClient(creds.effectiveBaseUrl, getProxySettings(), creds.accessToken,
                params.trustAllSSLCertificates, connectTimeout, socketTimeout);
    }

    public SalesforceData360Client getData360Client(AuthCtx authCtx, int connectTimeout, int socketTimeout)
            throws DKUSecurityException, IOException, SQLException {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return new SalesforceData360Client(creds.effectiveBaseUrl, getProxySettings(),
                getClientTokenProvider(authCtx, creds), params.trustAllSSLCertificates, connectTimeout, socketTimeout);
    }

    public SalesforceData360Client getData360Client(SerializableSalesforceCredentials creds, int connectTimeout, int socketTimeout) {
        return new SalesforceData360Client(creds.effectiveBaseUrl, getProxySettings(), creds.accessToken,
                params.trustAllSSLCertificates, connectTimeout, socketTimeout);
    }


    /**
     * Same as the three-argument overload, with the connection request timeout also passed on.
     */
    public SalesforceHttpClient getClient(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout)
            throws DKUSecurityException, IOException, SQLException {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return new SalesforceHttpClient(creds.effectiveBaseUrl, getProxySettings(),
                getClientTokenProvider(authCtx, creds), params.trustAllSSLCertificates, connectTimeout, socketTimeout,
                connectionRequestTimeout);
    }

    public SalesforceData360Client getData360Client(AuthCtx authCtx, int connectTimeout, int socketTimeout, int connectionRequestTimeout)
            throws DKUSecurityException, IOException, SQLException {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return new SalesforceData360Client(creds.effectiveBaseUrl, getProxySettings(),
                getClientTokenProvider(authCtx, creds), params.trustAllSSLCertificates, connectTimeout, socketTimeout,
                connectionRequestTimeout);
    }

    /**
     * Unlike the HTTP and Data360 clients, the Agent API client receives the token string itself
     * and so never refreshes it.
     */
    public SalesforceAgentAPIClient getAgentAPIClient(AuthCtx authCtx, int connectTimeoutMs, int socketTimeoutMs)
            throws DKUSecurityException, IOException, SQLException {
        SerializableSalesforceCredentials creds = getClientCredentials(authCtx);
        return getAgentAPIClient(creds, connectTimeoutMs, socketTimeoutMs);
    }

    private SerializableSalesforceCredentials getClientCredentials(AuthCtx authCtx)
            throws DKUSecurityException, IOException, SQLException {
        // The resolution context is built from authCtx alone.
        return getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                SerializableSalesforceCredentials.class);
    }

    private BearerTokenProvider getClientTokenProvider(AuthCtx authCtx, SerializableSalesforceCredentials credentials) {
        // Without caching, each getAccessToken call runs a full credential resolution and the
        // credentials argument is not used.
        if (!isTokenCacheEnabled(authCtx)) {
            return () -> getClientCredentials(authCtx).accessToken;
        }
        return new RefreshingBearerTokenProvider(credentials, () -> getClientCredentials(authCtx));
    }

    public SalesforceAgentAPIClient getAgentAPIClient(SerializableSalesforceCredentials creds, int connectTimeoutMs, int socketTimeoutMs) {
        return new SalesforceAgentAPIClient(creds.effectiveBaseUrl, getProxySettings(), creds.accessToken,
                params.trustAllSSLCertificates, connectTimeoutMs, socketTimeoutMs);
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // In per-user mode the authorization endpoint honours the override; otherwise it is always
        // orgUrl plus the authorize path. Scope and PKCE are set only in per-user mode.
        OAuth2Client.Builder builder = new OAuth2Client.Builder()
                .authorizationEndpoint(credentialsMode == CredentialsMode.PER_USER
                        ? getAuthorizationEndpoint()
                        : getNormalizedOrgUrl() + OAUTH2_AUTHORIZE_PATH)
                .tokenEndpoint(getTokenEndpoint())
                .clientId(params.clientId)
                .scope(credentialsMode == CredentialsMode.PER_USER ? getPerUserOAuth2Scope(authCtx) : null)
                .proxy(proxySettings)
                .trustAllSSLCertificates(params.trustAllSSLCertificates)
                .usePkce(credentialsMode == CredentialsMode.PER_USER)
                .useAccessTokenCache(isTokenCacheEnabled(authCtx));
        // A blank secret is left off the builder entirely.
        if (StringUtils.isNotBlank(params.clientSecret)) {
            builder.clientSecret(params.clientSecret);
        }
        return builder.build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Requests caching, though the cache is still used only if the connection property allows
        // it.
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithCurrentParams(authCtx, getProxySettings(), true).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithCurrentParams(ctx, getProxySettings(), true).getAccessToken());
    }

    private OAuth2Client.AccessTokenResult getAccessTokenWithCurrentParams(AuthCtx authCtx, ProxySettings proxySettings,
            boolean useCachedAccessToken) {
        return getAccessTokenWithCurrentParams(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), proxySettings, useCachedAccessToken);
    }

    private OAuth2Client.AccessTokenResult getAccessTokenWithCurrentParams(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings,
            boolean useCachedAccessToken) {
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            // The cache flag affects only the client-credentials branch; the per-user branch does
            // not read it.
            boolean useCache = useCachedAccessToken && this.isTokenCacheEnabled(ctx.authCtx);
            if (credentialsMode == CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            }
            return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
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
        // Reads the scope from the connection's custom properties, falling back to
        // DEFAULT_PER_USER_OAUTH2_SCOPE.
        return getDkuPropertiesAsParams(authCtx).getParam(PER_USER_OAUTH2_SCOPE_PROPERTY,
                DEFAULT_PER_USER_OAUTH2_SCOPE, true);
    }

    private String getNormalizedOrgUrl() {
        return getValidatedEndpoint(params.orgUrl, "Salesforce org URL");
    }

    private String getAuthorizationEndpoint() {
        String fullEndpointUrl = StringUtils.defaultIfBlank(
                params.authorizationEndpoint,
                getNormalizedOrgUrl() + OAUTH2_AUTHORIZE_PATH
        );
        return getValidatedEndpoint(
                fullEndpointUrl,
                "Salesforce OAuth2 authorization endpoint"
        );
    }

    private String getTokenEndpoint() {
        // Same fallback as the authorization endpoint: a blank override becomes orgUrl plus
        // /services/oauth2/token, and orgUrl is validated either way.
        String fullEndpointUrl = StringUtils.defaultIfBlank(
                params.tokenEndpoint,
                getNormalizedOrgUrl() + OAUTH2_TOKEN_PATH
        );
        return getValidatedEndpoint(
                fullEndpointUrl,
                "Salesforce OAuth2 token endpoint"
        );
    }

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
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw ErrorContext.iae(fieldName + " must start with https://");
        }
        if (StringUtils.isBlank(uri.getHost())) {
            throw ErrorContext.iae(fieldName + " must include a host");
        }
        return normalizedEndpoint;
    }

    private com.daltetra.dip.utils.Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        // Converts the connection's custom properties into a Params lookup for the scope and cache
        // keys.
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    private boolean isTokenCacheEnabled(AuthCtx authCtx) {
        // Caching is on unless the property explicitly disables it.
        return getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
    }

    /**
     * Returned by getLogger for the shared LLM-connection code.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.salesforce");
}
