/*
 * Models an LLM connection that signs in to Azure with an OAuth2 app (tenant, app id, client
 * secret) and hands out access tokens for one of three Azure endpoints: resource manager, project
 * data plane and monitor logs. Each endpoint can be overridden in the params and otherwise uses a
 * public default. A requested scope is trimmed and matched against these endpoints. It is then
 * rewritten to a delegated scope in PER_USER mode, or to the endpoint's /.default scope otherwise,
 * before an OAuth2 client is built for it. ForwardingAzureOAuth2ScopedTokenCredential lets Azure
 * SDK clients pull tokens through that same path, and the client secret and custom headers are
 * encrypted at rest and decrypted before use.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.azureauth.AzureOAuth2AppResolvedParams;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.daltetra.dss.shadelibazure.reactor.core.publisher.Mono;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class MicrosoftFoundryAgentsConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithAzureAuthCredentials {
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.microsoftfoundryagents");

    public static final String connectionType = "MicrosoftFoundryAgents";

    /**
     * Field label given to the secret access context; encryption and decryption of the client
     * secret both use this same label.
     */
    private static final String FIELD_NAME_CLIENT_SECRET = "OAuth2 client secret";
    private static final String DEFAULT_RESOURCE_MANAGER_ENDPOINT = "https://management.azure.com";
    private static final String DEFAULT_PROJECT_DATA_PLANE_ENDPOINT = "https://ai.azure.com";
    private static final String DEFAULT_MONITOR_LOGS_ENDPOINT = "https://api.loganalytics.io";
    private static final String OFFLINE_ACCESS_SCOPE = "offline_access";
    private static final String RESOURCE_TOKEN_SCOPE_SUFFIX = "/.default";
    private static final String USER_IMPERSONATION_SUFFIX = "/user_impersonation";
    private static final String MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX = "/Data.Read";

    /**
     * Stored settings of the connection, which also serve as the IAzureAuthParams that the Azure
     * auth code reads through the getters below; the auth type is fixed to an OAuth2 app.
     */
    public static class MicrosoftFoundryAgentsParams extends AbstractOnlineLLMConnectionParams implements IAzureAuthParams {
        public String tenantId;
        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public boolean refreshTokenRotation = true;
        /**
         * Optional endpoint overrides; a blank value falls back to the matching DEFAULT_ constant
         * through normalizeEndpoint.
         */
        public String resourceManagerEndpoint;
        public String projectDataPlaneEndpoint;
        public String monitorLogsEndpoint;
        public boolean trustAnySSLCertificate;
        /**
         * Name/value pairs sent as extra HTTP headers; values may be encrypted and may hold
         * variables, both resolved in getResolvedCustomHeaders.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();

        @Override
        public AuthType getAuthType() {
            return AuthType.OAUTH2_APP;
        }

        @Override
        public String getKey() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }

        @Override
        public String getOauth2TenantId() {
            return tenantId;
        }

        @Override
        public String getOauth2AppId() {
            return appId;
        }

        @Override
        public String getOauth2AppSecret() {
            return appSecret;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            return tokenEndpoint;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return authorizationEndpoint;
        }
    }

    public MicrosoftFoundryAgentsParams params = new MicrosoftFoundryAgentsParams();

    /**
     * Read-only connection: no writes, managed datasets, managed folders or knowledge banks.
     * Credentials default to GLOBAL, and that mode decides how resolveAccessTokenScope rewrites
     * scopes.
     */
    public MicrosoftFoundryAgentsConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
        credentialsMode = CredentialsMode.GLOBAL;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Variables in custom headers are expanded later, per connection and user, in
     * getResolvedCustomHeaders.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Parameters are intentionally not expanded here
    }

    /**
     * Reverses encryptLocalFields: the client secret and the custom header values are decrypted in
     * place on params, using the caller's secret visibility and auth context.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.appSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                    .authCtx(ctx.authCtx)
                    .connection(type, name)
                    .field(FIELD_NAME_CLIENT_SECRET)
                    .build(),
                params.appSecret);
        params.decryptProperties(this, ctx, params.customHeaders, cryptoService);
    }

    /**
     * Encrypts the client secret and the custom header values in place before the connection is
     * stored, with the same field label that decryption uses.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx)
                    .connection(type, name)
                    .field(FIELD_NAME_CLIENT_SECRET)
                    .build(),
                params.appSecret);
        params.encryptProperties(this, params.customHeaders, cryptoService, authCtx);
    }

    @Override
    public MicrosoftFoundryAgentsParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Only two credential classes are expected; the assert runs only when assertions are
        // enabled, otherwise any other class reaches the second branch and the cast decides.
        assert clazz.isAssignableFrom(AzureOAuth2AppResolvedParams.class) || clazz.isAssignableFrom(SerializableAzureAuthCredentials.class);

        // This check comes first, so a request for a supertype of both (such as Object) gets the
        // resolved app params rather than the serializable credentials.
        if (clazz.isAssignableFrom(AzureOAuth2AppResolvedParams.class)) {
            return clazz.cast(resolveCredentials(params));
        }

        return clazz.cast(getFullyResolvedAzureAuthCredentials(ctx));
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testMicrosoftFoundryAgents(this, authCtx);
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * The returned credential captures authCtx and the cache flag when it is created; a token is
     * fetched only when an Azure SDK client asks for one, with the scope that client requests.
     */
    public TokenCredential getTokenCredential(AuthCtx authCtx) {
        return new ForwardingAzureOAuth2ScopedTokenCredential(authCtx, this, resolveUseTokenCache(authCtx));
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Builds a resolution context from authCtx alone, uses the connection's own proxy settings
        // and keeps only the token string.
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithDefaultScope(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), getProxySettingsFromConnection(), true).getAccessToken());
    }

    public String getEffectiveResourceManagerEndpoint() {
        return normalizeEndpoint(params.resourceManagerEndpoint, DEFAULT_RESOURCE_MANAGER_ENDPOINT);
    }

    public String getEffectiveProjectDataPlaneEndpoint() {
        return normalizeEndpoint(params.projectDataPlaneEndpoint, DEFAULT_PROJECT_DATA_PLANE_ENDPOINT);
    }

    public String getEffectiveMonitorLogsEndpoint() {
        return normalizeEndpoint(params.monitorLogsEndpoint, DEFAULT_MONITOR_LOGS_ENDPOINT);
    }

    public Map<String, String> getResolvedCustomHeaders(AuthCtx authCtx) {
        // Decryption runs on the list returned by JSON.deepCopy rather than on
        // params.customHeaders itself; a null list becomes an empty one.
        List<AbstractSQLConnection.CustomDatabaseProperty> resolvedHeaders = params.customHeaders == null ? new ArrayList<>() : JSON.deepCopy(params.customHeaders);
        params.decryptProperties(this, authCtx, resolvedHeaders, getPasswordEncryptionService());
        // With no headers, returns before the variables context is looked up.
        if (resolvedHeaders.isEmpty()) {
            return new LinkedHashMap<>();
        }

        // Names and values are expanded with the variables context for this connection and the
        // given user.
        VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getForConnectionAndUser(this, authCtx);
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        for (AbstractSQLConnection.CustomDatabaseProperty property : resolvedHeaders) {
            // Skips entries with no value, names that are blank after expansion and values that
            // expand to null.
            if (property == null || property.value == null) {
                continue;
            }

            String headerName = variablesContext.expandAllowUnresolved(property.name);
            if (StringUtils.isBlank(headerName)) {
                continue;
            }

            String headerValue = variablesContext.expandAllowUnresolved(property.value);
            if (headerValue == null) {
                continue;
            }

            // Strips every character other than letters, digits, underscore and hyphen, so "X Api
            // Key:" becomes "XApiKey"; a name left blank is skipped.
            headerName = headerName.replaceAll("[^\\w-]*", "");
            if (StringUtils.isBlank(headerName)) {
                continue;
            }

            // Names that collide after cleaning keep one entry: the later value overwrites the
            // earlier one at the first one's position in the map.
            headers.put(headerName, headerValue);
        }
        return headers;
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation forces resolution on the backend, whatever the parent class
        // decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    public @NonNull IAzureAuthParams getAzureAuth2NonResolvedParams() {
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    @Override
    public String getDefaultAuthScope() {
        return getResourceManagerTokenScope();
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        return getEffectiveResourceManagerEndpoint() + USER_IMPERSONATION_SUFFIX + " " + OFFLINE_ACCESS_SCOPE;
    }

    @Override
    public OAuth2Client buildOAuth2ClientForTokenRequest(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Every token client here needs an explicit scope, so callers must go through
        // buildOAuth2ClientForTokenRequestWithCustomScope.
        throw new IllegalStateException("You must use buildOAuth2ClientForTokenRequestWithCustomScope : you need to specify the scope");
    }

    public OAuth2Client buildOAuth2ClientForTokenRequestWithCustomScope(ProxySettings proxySettings, AuthCtx authCtx, String scope) throws DKUSecurityException {
        // The scope is rewritten before the client is built, and the last argument to
        // buildOAuth2Client is true only in PER_USER mode.
        final String resolvedScope = resolveAccessTokenScope(scope);
        logger.debugV(
            "Building Azure AI Foundry OAuth2 client for connection=%s requestedScope=%s resolvedScope=%s credentialsMode=%s",
            name,
            scope,
            resolvedScope,
            credentialsMode);
        return buildOAuth2Client(authCtx, proxySettings, true, resolvedScope, credentialsMode == CredentialsMode.PER_USER);
    }

    @Override
    public boolean trustAnySSLCertificateForAzureOAuth2(AuthCtx authCtx) {
        return params.trustAnySSLCertificate;
    }

    @Override
    public String getOAuth2ClientId() {
        return params.appId;
    }

    private String getResourceManagerTokenScope() {
        return toResourceTokenScope(getEffectiveResourceManagerEndpoint());
    }

    private String resolveAccessTokenScope(String scope) {
        final String normalizedScope = normalizeScope(scope);
        if (matchesScope(normalizedScope, getEffectiveResourceManagerEndpoint(), USER_IMPERSONATION_SUFFIX)) {
            final String resolvedScope = credentialsMode == CredentialsMode.PER_USER
                    ? getEffectiveResourceManagerEndpoint() + USER_IMPERSONATION_SUFFIX
                    : getResourceManagerTokenScope();
            logger.debugV(
                "Resolved Azure AI Foundry OAuth2 resource manager scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                scope,
                normalizedScope,
                resolvedScope);
            return resolvedScope;
        }
        if (matchesScope(normalizedScope, getEffectiveProjectDataPlaneEndpoint(), null)) {
            final String resolvedScope = toResourceTokenScope(getEffectiveProjectDataPlaneEndpoint());
            logger.debugV(
                "Resolved Azure AI Foundry OAuth2 data-plane scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                scope,
                normalizedScope,
                resolvedScope);
            return resolvedScope;
        }
        if (matchesScope(normalizedScope, getEffectiveMonitorLogsEndpoint(), MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX)) {
            final String resolvedScope = credentialsMode == CredentialsMode.PER_USER
                    ? getEffectiveMonitorLogsEndpoint() + MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX
                    : toResourceTokenScope(getEffectiveMonitorLogsEndpoint());
            logger.debugV(
                "Resolved Azure AI Foundry OAuth2 monitor logs scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                scope,
                normalizedScope,
                resolvedScope);
            return resolvedScope;
        }
        logger.debugV(
            "Keeping Azure AI Foundry OAuth2 scope unchanged: requestedScope=%s normalizedScope=%s",
            scope,
            normalizedScope);
        return normalizedScope;
    }

    /**
     * A scope matches when it equals the endpoint, the endpoint plus /.default, or, when a
     * delegated suffix is given, the endpoint plus that suffix; the comparison is exact and
     * case-sensitive.
     */
    private static boolean matchesScope(String requestedScope, String endpoint, String delegatedSuffix) {
        final String normalizedEndpoint = normalizeEndpoint(endpoint, endpoint);
        return requestedScope.equals(normalizedEndpoint)
                || requestedScope.equals(toResourceTokenScope(normalizedEndpoint))
                || (delegatedSuffix != null && requestedScope.equals(normalizedEndpoint + delegatedSuffix));
    }

    private static String toResourceTokenScope(String endpoint) {
        return normalizeEndpoint(endpoint, endpoint) + RESOURCE_TOKEN_SCOPE_SUFFIX;
    }

    private static String normalizeEndpoint(String endpoint, String defaultEndpoint) {
        // When called from matchesScope and toResourceTokenScope, the endpoint is both the value
        // and its own default. Only one trailing slash is removed.
        final String effectiveEndpoint = StringUtils.isNotBlank(endpoint) ? StringUtils.trimToNull(endpoint) : defaultEndpoint;
        return StringUtils.removeEnd(effectiveEndpoint, "/");
    }

    private static String normalizeScope(String scope) {
        final String normalizedScope = StringUtils.trimToNull(scope);
        // A null or blank scope is rejected here, so every scope that gets resolved is non-empty.
        if (normalizedScope == null) {
            throw new IllegalArgumentException("Azure OAuth2 scope cannot be blank");
        }
        return StringUtils.removeEnd(normalizedScope, "/");
    }

    private boolean resolveUseTokenCache(AuthCtx authCtx) {
        // Token caching stays on unless the connection property dku.connection.oauth.enableCache
        // is set to false.
        return getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
    }

    /**
     * Adapter that lets Azure SDK clients obtain tokens through this connection; it keeps the
     * caller's AuthCtx, so each token is fetched for that user context.
     */
    public static class ForwardingAzureOAuth2ScopedTokenCredential implements TokenCredential {
        private final AuthCtx authCtx;
        private final MicrosoftFoundryAgentsConnection microsoftFoundryAgentsConnection;
        private final boolean useCachedAccessToken;

        public ForwardingAzureOAuth2ScopedTokenCredential(AuthCtx authCtx, MicrosoftFoundryAgentsConnection microsoftFoundryAgentsConnection, boolean useCachedAccessToken) {
            this.authCtx = authCtx;
            this.microsoftFoundryAgentsConnection = microsoftFoundryAgentsConnection;
            this.useCachedAccessToken = useCachedAccessToken;
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            // Mono.fromSupplier defers the work until subscription, and an exception thrown while
            // checking the scope or fetching the token reaches the subscriber as an error signal.
            return Mono.fromSupplier(() -> getToken(resolveRequestedScope(tokenRequestContext)));
        }

        private AccessToken getToken(String requestedScope) {
            final MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(microsoftFoundryAgentsConnection);
            // A null remote provider means the token is fetched in this process.
            if (rmiTo == null) {
                logger.debugV(
                    "Fetching Azure AI Foundry OAuth2 access token locally for connection=%s requestedScope=%s useTokenCache=%s",
                    microsoftFoundryAgentsConnection.name,
                    requestedScope,
                    useCachedAccessToken);
                // Goes through getAccessToken, which decrypts fields and rewrites the scope, then
                // converts the result to the SDK's AccessToken type.
                final OAuth2Client.AccessTokenResult accessToken = microsoftFoundryAgentsConnection.getAccessToken(this.authCtx, this.microsoftFoundryAgentsConnection.getProxySettings(), useCachedAccessToken, requestedScope);
                return ConnectionWithAzureAuthCredentials.toAccessToken(accessToken);
            }

            logger.debugV(
                "Azure AI Foundry OAuth2 token request for connection=%s requires unsupported remote process=%s requestedScope=%s",
                microsoftFoundryAgentsConnection.name,
                rmiTo,
                requestedScope);
            throw new NotImplementedException("Azure AI Foundry OAuth2 token forwarding is not implemented for remote process " + rmiTo);
        }

        private String resolveRequestedScope(TokenRequestContext tokenRequestContext) {
            // At least one scope is required; with several, for example [a, b], only a is used and
            // a warning is logged.
            if (tokenRequestContext == null || tokenRequestContext.getScopes() == null || tokenRequestContext.getScopes().isEmpty()) {
                throw new IllegalArgumentException("Azure OAuth2 app credential requires at least one requested scope");
            }
            if (tokenRequestContext.getScopes().size() > 1) {
                logger.warnV("Azure OAuth2 app credential requires only one requested scope");
            }
            return tokenRequestContext.getScopes().get(0);
        }
    }

    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken, String scope) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Runs decryptFields on this connection before the OAuth2 client is built and the token
        // acquired.
        decryptFields(authCtx, cryptoService);

        try {
            return acquireAzureAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), buildOAuth2ClientForTokenRequestWithCustomScope(proxySettings, authCtx, scope), useCachedAccessToken);
        } catch (DKUSecurityException e) {
            // The checked DKUSecurityException is rethrown unchecked with its code kept, so the
            // token credential's supplier needs no throws clause.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        }
    }
}
