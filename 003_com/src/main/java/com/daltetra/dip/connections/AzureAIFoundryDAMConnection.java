/*
 * Models a read-only, non-data-storing connection that gets Azure OAuth2 tokens for an app
 * registration and exposes the resource manager, project data-plane and monitor logs endpoints it
 * talks to. The nested params class holds the tenant, app, secret, endpoint and header settings,
 * and the encrypt/decrypt hooks keep the client secret and custom headers protected at rest. Token
 * requests go from an Azure SDK TokenCredential through getAccessToken, which decrypts fields,
 * maps the requested scope to the Azure scope for the current credentials mode, builds an OAuth2
 * client and acquires the token. Blank endpoints fall back to built-in defaults, and one trailing
 * slash is stripped so scope comparisons match.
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

public class AzureAIFoundryDAMConnection extends DSSConnection implements  ConnectionWithAzureAuthCredentials {

    public static final String connectionType = "AzureAIFoundryDAM";
    private static final String FIELD_NAME_CLIENT_SECRET = "OAuth2 client secret";
    private static final String DEFAULT_RESOURCE_MANAGER_ENDPOINT = "https://management.azure.com";
    private static final String DEFAULT_PROJECT_DATA_PLANE_ENDPOINT = "https://ai.azure.com";
    private static final String DEFAULT_MONITOR_LOGS_ENDPOINT = "https://api.loganalytics.io";
    private static final String OFFLINE_ACCESS_SCOPE = "offline_access";
    private static final String RESOURCE_TOKEN_SCOPE_SUFFIX = "/.default";
    private static final String USER_IMPERSONATION_SUFFIX = "/user_impersonation";
    private static final String MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX = "/Data.Read";


    /**
     * Connection settings that the shared Azure OAuth2 code reads through IAzureAuthParams; the
     * auth type is always reported as an OAuth2 app.
     */
    public static class AzureAIFoundryDAMParams extends DkuConnectionParams implements IAzureAuthParams {
        public String tenantId;
        public String appId;
        public String appSecret;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        /**
         * Defaults to true; getRefreshTokenRotation reports it, and mustResolveOnBackend forces
         * backend resolution when rotation is on.
         */
        public boolean refreshTokenRotation = true;
        /**
         * The three endpoint fields may be null or blank; the getEffective methods then substitute
         * the built-in defaults.
         */
        public String resourceManagerEndpoint;
        public String projectDataPlaneEndpoint;
        public String monitorLogsEndpoint;
        public boolean trustAnySSLCertificate;
        /**
         * Stored encrypted with the connection and decrypted on demand; getResolvedCustomHeaders
         * turns them into HTTP headers.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
        /**
         * Source of connection-level flags such as the token cache switch read by
         * resolveUseTokenCache.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();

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
        public String getOauth2TenantId() { return tenantId; }

        @Override
        public String getOauth2AppId() {
            return appId;
        }

        @Override
        public String getOauth2AppSecret() {
            return appSecret;
        }

        @Override
        public String getOauth2TokenEndpoint() { return tokenEndpoint; }

        @Override
        public String getOauth2AuthorizationEndpoint() {return authorizationEndpoint; }
    }


    public AzureAIFoundryDAMParams params = new AzureAIFoundryDAMParams();

    /**
     * Disables writing, managed datasets, managed folders and knowledge banks. Starts in GLOBAL
     * credentials mode, which makes scope resolution pick app-wide .default scopes unless the mode
     * is switched to PER_USER.
     */
    public AzureAIFoundryDAMConnection() {
        super();
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
        this.allowKnowledgeBanks = false;
        this.credentialsMode = CredentialsMode.GLOBAL;
    }

    @Override
    public String getType() {
        return  connectionType;
    }

    /**
     * Left empty, so no variable expansion happens on these params at DAO level.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // The decryption context carries secret visibility, auth context, connection type and name
        // and the secret's field label. The custom headers are decrypted in place alongside the
        // secret.
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(FIELD_NAME_CLIENT_SECRET).build(), params.appSecret);
        params.decryptProperties(this, ctx, params.customHeaders, cryptoService);
    }
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Mirror of decryptLocalFields: a secret that is already encrypted or empty is left as it
        // is, and custom headers are encrypted with the same auth context.
        params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(FIELD_NAME_CLIENT_SECRET).build(), params.appSecret);
        params.encryptProperties(this, params.customHeaders, cryptoService, authCtx);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }


    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Dispatches on the requested type: raw OAuth2 app parameters come from
        // resolveCredentials, and any other requested type gets the fully resolved Azure auth
        // credentials.
        assert (clazz.isAssignableFrom(AzureOAuth2AppResolvedParams.class) || clazz.isAssignableFrom(SerializableAzureAuthCredentials.class));
        if (clazz.isAssignableFrom(AzureOAuth2AppResolvedParams.class)) {
            return clazz.cast(resolveCredentials(params));
        } else {
            return clazz.cast(getFullyResolvedAzureAuthCredentials(ctx));
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAzureAIFoundryDAM(this, authCtx);
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * The cache flag is read from the dku properties once, when the credential is created, and not
     * re-read per token request.
     */
    public TokenCredential getTokenCredential(AuthCtx authCtx) {
        return new ForwardingAzureOAuth2ScopedTokenCredential(authCtx, this, resolveUseTokenCache(authCtx));
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Uses the default resource manager .default scope with the token cache enabled.
        return new ICredentialsService.OAuth2Credential(getAccessTokenWithDefaultScope(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), getProxySettingsFromConnection(), true).getAccessToken());
    }

    /**
     * Example: a null or whitespace-only setting yields the default endpoint, and a value ending
     * in one slash is returned without it.
     */
    public String getEffectiveResourceManagerEndpoint() {
        return normalizeEndpoint(params.resourceManagerEndpoint, DEFAULT_RESOURCE_MANAGER_ENDPOINT);
    }

    public String getEffectiveProjectDataPlaneEndpoint() {
        return normalizeEndpoint(params.projectDataPlaneEndpoint, DEFAULT_PROJECT_DATA_PLANE_ENDPOINT);
    }

    public String getEffectiveMonitorLogsEndpoint() {
        return normalizeEndpoint(params.monitorLogsEndpoint, DEFAULT_MONITOR_LOGS_ENDPOINT);
    }

    /**
     * Works on a deep copy so that decrypting the headers does not overwrite the encrypted values
     * held in params.
     */
    public Map<String, String> getResolvedCustomHeaders(AuthCtx authCtx) {
        List<AbstractSQLConnection.CustomDatabaseProperty> resolvedHeaders = params.customHeaders == null ? new ArrayList<>() : JSON.deepCopy(params.customHeaders);
        params.decryptProperties(this, authCtx, resolvedHeaders, getPasswordEncryptionService());
        if (resolvedHeaders.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // Only looked up when at least one header exists, since expansion needs the connection and
        // user variables.
        VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getForConnectionAndUser(this, authCtx);
        Map<String, String> headers = new LinkedHashMap<>();
        for (AbstractSQLConnection.CustomDatabaseProperty property : resolvedHeaders) {
            // Entries with no value are dropped before any expansion.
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
            // Keeps only letters, digits, underscore and hyphen. Example: "X Api.Key" becomes
            // "XApiKey", and a name made only of dots becomes empty and is skipped by the next
            // check.
            headerName = headerName.replaceAll("[^\\w-]*","");
            if (StringUtils.isBlank(headerName)) {
                continue;
            }
            // A later entry whose cleaned name repeats an earlier one replaces that value; the map
            // keeps the order of first insertion.
            headers.put(headerName, headerValue);
        }
        return headers;
    }

    @Override
    public boolean mustResolveOnBackend() {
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
        // The resource manager endpoint followed by "/.default".
        return getResourceManagerTokenScope();
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        // Space-separated scope list for the authorization step: delegated resource manager access
        // plus offline_access, which asks for a refresh token.
        return getEffectiveResourceManagerEndpoint() + USER_IMPERSONATION_SUFFIX + " " + OFFLINE_ACCESS_SCOPE;
    }

    @Override
    public OAuth2Client buildOAuth2ClientForTokenRequest(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Callers must go through the custom-scope builder, because every token here is tied to
        // one endpoint's scope.
        throw new IllegalStateException("You must use buildOAuth2ClientForTokenRequestWithCustomScope : you need to specify the scope");
    }

    public OAuth2Client buildOAuth2ClientForTokenRequestWithCustomScope(ProxySettings proxySettings, AuthCtx authCtx, String requestedScope) throws DKUSecurityException {
        // Throws IllegalArgumentException for a blank scope, via normalizeScope. The last argument
        // of buildOAuth2Client is true only in PER_USER mode.
        String scope = resolveAccessTokenScope(requestedScope);
        logger.debugV("Building Azure AI Foundry OAuth2 client for connection=%s requestedScope=%s resolvedScope=%s credentialsMode=%s",
                name, requestedScope, scope, credentialsMode);
        return buildOAuth2Client(authCtx, proxySettings, true, scope, credentialsMode == CredentialsMode.PER_USER);
    }

    @Override
    public boolean trustAnySSLCertificateForAzureOAuth2(AuthCtx authCtx) {
        // Taken straight from the params; the auth context does not change it.
        return params.trustAnySSLCertificate;
    }

    @Override
    public String getOAuth2ClientId() {
        return params.appId;
    }

    private String getResourceManagerTokenScope() {
        return toResourceTokenScope(getEffectiveResourceManagerEndpoint());
    }

    // Maps a requested scope on a known endpoint to the delegated scope (per-user) or the .default scope
    private String resolveAccessTokenScope(String requestedScope) {
        // Example in GLOBAL mode: "<resource manager>/user_impersonation/" loses its trailing
        // slash, matches the resource manager with its delegated suffix and resolves to "<resource
        // manager>/.default"; in PER_USER mode it resolves to "<resource
        // manager>/user_impersonation".
        String normalizedScope = normalizeScope(requestedScope);
        // The endpoints are checked in a fixed order, resource manager first, so if two configured
        // endpoints are equal the earlier branch wins.
        if (matchesScope(normalizedScope, getEffectiveResourceManagerEndpoint(), USER_IMPERSONATION_SUFFIX)) {
            String resolvedScope = credentialsMode == CredentialsMode.PER_USER
                    ? (getEffectiveResourceManagerEndpoint() + USER_IMPERSONATION_SUFFIX)
                    : getResourceManagerTokenScope();
            logger.debugV(
                    "Resolved Azure AI Foundry OAuth2 resource manager scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                    requestedScope, normalizedScope, resolvedScope);
            return resolvedScope;
        }
        // No delegated suffix is accepted here, and the data plane always resolves to its .default
        // scope, whatever the credentials mode.
        if (matchesScope(normalizedScope, getEffectiveProjectDataPlaneEndpoint(), null)) {
            String resolvedScope = toResourceTokenScope(getEffectiveProjectDataPlaneEndpoint());
            logger.debugV(
                    "Resolved Azure AI Foundry OAuth2 data-plane scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                    requestedScope, normalizedScope, resolvedScope);
            return resolvedScope;
        }
        // Delegated form is "/Data.Read" in PER_USER mode; otherwise the monitor logs .default
        // scope is used.
        if (matchesScope(normalizedScope, getEffectiveMonitorLogsEndpoint(), MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX)) {
            String resolvedScope = credentialsMode == CredentialsMode.PER_USER
                    ? (getEffectiveMonitorLogsEndpoint() + MONITOR_LOGS_DELEGATED_SCOPE_SUFFIX)
                    : toResourceTokenScope(getEffectiveMonitorLogsEndpoint());
            logger.debugV(
                    "Resolved Azure AI Foundry OAuth2 monitor logs scope: requestedScope=%s normalizedScope=%s resolvedScope=%s",
                    requestedScope, normalizedScope, resolvedScope);
            return resolvedScope;
        }
        logger.debugV("Keeping Azure AI Foundry OAuth2 scope unchanged: requestedScope=%s normalizedScope=%s",
                requestedScope, normalizedScope);
        // Scopes for other resources pass through, trimmed and without one trailing slash.
        return normalizedScope;
    }

    /**
     * Accepts three exact, case-sensitive forms: the bare endpoint, the endpoint plus "/.default",
     * and, when a suffix is given, the endpoint plus that suffix.
     */
    private static boolean matchesScope(String requestedScope, String endpoint, String delegatedSuffix) {
        String normalizedEndpoint = normalizeEndpoint(endpoint, endpoint);
        // Passing the endpoint as its own default means normalizeEndpoint only trims it and strips
        // one trailing slash here.
        return requestedScope.equals(normalizedEndpoint)
                || requestedScope.equals(toResourceTokenScope(normalizedEndpoint))
                || delegatedSuffix != null && requestedScope.equals(normalizedEndpoint + delegatedSuffix);
    }

    private static String toResourceTokenScope(String endpoint) {
        return normalizeEndpoint(endpoint, endpoint) + RESOURCE_TOKEN_SCOPE_SUFFIX;
    }

    /**
     * trimToNull makes null and whitespace-only values use the default. removeEnd strips one slash
     * only, so "a//" becomes "a/".
     */
    private static String normalizeEndpoint(String endpoint, String defaultEndpoint) {
        String effectiveEndpoint = StringUtils.trimToNull(endpoint);
        if (effectiveEndpoint == null) {
            effectiveEndpoint = defaultEndpoint;
        }
        return StringUtils.removeEnd(effectiveEndpoint, "/");
    }

    /**
     * A null or blank scope is rejected; the exception reaches callers of resolveAccessTokenScope.
     */
    private static String normalizeScope(String scope) {
        String normalizedScope = StringUtils.trimToNull(scope);
        if (normalizedScope == null) {
            throw new IllegalArgumentException("Azure OAuth2 scope cannot be blank");
        }
        return StringUtils.removeEnd(normalizedScope, "/");
    }

    private boolean resolveUseTokenCache(AuthCtx authCtx) {
        // Missing property means the token cache is on.
        return getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
    }

    /**
     * Adapter that lets Azure SDK clients obtain tokens from this connection, one scope per
     * request.
     */
    public static class ForwardingAzureOAuth2ScopedTokenCredential implements TokenCredential {
        private final AuthCtx authCtx;
        private final AzureAIFoundryDAMConnection azureAIFoundryDAMConnection;
        private final boolean useCachedAccessToken;

        public ForwardingAzureOAuth2ScopedTokenCredential(AuthCtx authCtx,
                                                         AzureAIFoundryDAMConnection azureAIFoundryDAMConnection,
                                                         boolean useCachedAccessToken) {
            this.authCtx = authCtx;
            this.azureAIFoundryDAMConnection = azureAIFoundryDAMConnection;
            this.useCachedAccessToken = useCachedAccessToken;
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            // fromSupplier defers the scope check and token fetch until subscription, and any
            // exception thrown there is emitted as a Mono error.
            return Mono.fromSupplier(() -> getToken(resolveRequestedScope(tokenRequestContext)));
        }

        private AccessToken getToken(String requestedScope) {
            MainLoggingConfigurator.ProcessType rmiTo =
                    CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(azureAIFoundryDAMConnection);
            // A null provider means the token can be fetched in this process; any other process
            // type falls through to the error below.
            if (rmiTo == null) {
                logger.debugV("Fetching Azure AI Foundry OAuth2 access token locally for connection=%s requestedScope=%s useTokenCache=%s",
                        azureAIFoundryDAMConnection.name, requestedScope, useCachedAccessToken);
                OAuth2Client.AccessTokenResult accessToken = azureAIFoundryDAMConnection.getAccessToken(
                        authCtx, azureAIFoundryDAMConnection.getProxySettings(), useCachedAccessToken, requestedScope);
                // Converts the OAuth2 client's result into the Azure SDK AccessToken type.
                return ConnectionWithAzureAuthCredentials.toAccessToken(accessToken);
            }

            logger.debugV("Azure AI Foundry OAuth2 token request for connection=%s requires unsupported remote process=%s requestedScope=%s",
                    azureAIFoundryDAMConnection.name, rmiTo, requestedScope);
            throw new NotImplementedException("Azure AI Foundry OAuth2 token forwarding is not implemented for remote process " + rmiTo);
        }

        private String resolveRequestedScope(TokenRequestContext tokenRequestContext) {
            // A null context, a null scope list or an empty one is rejected.
            if (tokenRequestContext == null || tokenRequestContext.getScopes() == null || tokenRequestContext.getScopes().isEmpty()) {
                throw new IllegalArgumentException("Azure OAuth2 app credential requires at least one requested scope");
            }
            // Extra scopes only trigger a warning; just the first scope is used.
            if (tokenRequestContext.getScopes().size() > 1) {
                logger.warnV("Azure OAuth2 app credential requires only one requested scope");
            }
            return tokenRequestContext.getScopes().get(0);
        }
    }


    public OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings,
                                                         boolean useCachedAccessToken, String requestedScope) {
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Must run before building the client, because decryption replaces params.appSecret on
        // this connection with the clear value used for the token request.
        decryptFields(authCtx, cryptoService);
        try {
            // The checked DKUSecurityException is rewrapped with its code, so it can leave the
            // Supplier in getToken, which permits no checked exceptions.
            return acquireAzureAccessToken(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), buildOAuth2ClientForTokenRequestWithCustomScope(proxySettings, authCtx, requestedScope), useCachedAccessToken);
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        }
    }
}
