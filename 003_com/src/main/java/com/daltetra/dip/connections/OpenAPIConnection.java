/*
 * Defines an outbound HTTP API connection that authenticates with nothing, basic credentials, a
 * bearer token or OAuth2, and builds an HTTP client that signs each request. Credentials flow from
 * the persisted params through encryption and decryption and per-type resolution in
 * getFullyResolvedCredentials_internal. getAuthToken turns them into a header value that
 * OpenAPIClient.execute attaches. For OAuth2, discoverOAuthConfig fills the server metadata that
 * registerOAuth2Client and the token calls later read, so discovery comes first. getClient checks
 * access and decrypts fields before building the client. The caller must close that client.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.OAuth2ConfigDiscovery;
import com.daltetra.dip.security.model.OAuth2DCRHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Connection holding one OpenAPIConnectionParams instance that every method reads.
 * discoverOAuthConfig, encryptLocalFields and decryptLocalFields overwrite fields of that instance
 * in place.
 */
public class OpenAPIConnection extends DSSConnection
        implements ConnectionWithEncryptedFields,
        ConnectionWithBasicCredential,
        ConnectionWithPerUserOAuth2Credentials,
        ConnectionWithOAuth2DCRSupport,
        ConnectionWithOAuth2ConfigDiscoverySupport {

    /**
     * dkuProperties key read by getMaxResponseSizeKiB. The value is in KiB.
     */
    public static final String MAX_RESPONSE_SIZE_KIB_PROPERTY = "dku.agents.tools.openapi.maxResponseSizeKiB";
    
    /**
     * dkuProperties key read when an OpenAPIClient is built. When true, redirects are not followed
     * at all.
     */
    public static final String DISABLE_REDIRECTS_PROPERTY = "dku.agents.tools.openapi.disableRedirects";

    /**
     * Floor applied by getMaxResponseSizeKiB, so a zero or negative setting still yields 1 KiB.
     */
    private static final long MIN_MAX_RESPONSE_SIZE_KIB = 1;

    /**
     * Used when the property is absent: 10 * 1024 KiB, that is 10240 KiB.
     */
    private static final long DEFAULT_MAX_RESPONSE_SIZE_KIB = 10 * 1024;

    /**
     * Selects which credential fields get resolved and which Authorization header execute sets.
     * NONE adds no header.
     */
    public static enum AuthType {
        NONE,
        BASIC_AUTH,
        BEARER,
        OAUTH2
    }

    /**
     * Flat credential holder built by getFullyResolvedCredentials_internal. Only the fields
     * belonging to authType are filled and the rest stay null.
     */
    public static class SerializableOpenAPICredentials implements ICredentialsService.BasicCredentialConvertible {

        public AuthType authType;

        public String user;

        public SecretString password;

        public SecretString bearerToken;

        public String oauth2clientId;

        public SecretString oauth2clientSecret;

        public String oauth2AuthorizationEndpoint;

        public String oauth2TokenEndpoint;

        public String oauth2RegistrationEndpoint;

        public String oauth2Scope;

        public SecretString oauth2RefreshToken;

        public SecretString oauth2AccessToken;

        public String oauth2AppName;

        public OAuth2DCRHelper.AuthMethod oauth2AuthMethod;

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            // A null password passes through as a null secret inside the BasicCredential.
            return new ICredentialsService.BasicCredential(user, SecretString.getSecretOrNull(password));
        }

        public String toBearerToken() {
            return SecretString.getSecretOrNull(bearerToken);
        }

        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            return new ICredentialsService.OAuth2Credential(SecretString.getSecretOrNull(oauth2AccessToken));
        }

    }

    /**
     * Persisted settings of the connection. The password, bearerToken and clientSecret fields are
     * encrypted at rest by encryptLocalFields.
     */
    public static class OpenAPIConnectionParams extends DkuConnectionParams {

        public String serverURL;

        /**
         * Default of 10 seconds. OpenAPIClient raises any value below 100 ms to 100 ms.
         */
        public int requestTimeoutMs = 10 * 1000;

        /**
         * Passed to the pooling connection manager when an OpenAPIClient is built.
         */
        public boolean trustAnySSLCertificate;

        public AuthType authType = AuthType.NONE;

        public String user;

        public SecretString password;

        public SecretString bearerToken;

        /**
         * discoverOAuthConfig replaces the whole object, so manually entered endpoints are lost
         * after a discovery.
         */
        public OAuth2ConfigDiscovery.DSSOAuthServerMetadata oauthServerMetadata = new OAuth2ConfigDiscovery.DSSOAuthServerMetadata();

        public String clientId;

        public SecretString clientSecret;

        public String oauthAppName;

        public String oauthLogoURL;

        /**
         * Default client authentication method. discoverOAuthConfig may overwrite it from the
         * server's advertised methods.
         */
        public OAuth2DCRHelper.AuthMethod oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_BASIC;

        public String scope;

        public boolean refreshTokenRotation;

        /**
         * Extra request headers added by execute. Names and values are variable-expanded per
         * request, and the list is encrypted and decrypted with the other secrets.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> headers = new ArrayList<>();

        /**
         * Free-form properties read through getDkuPropertiesAsParams: token cache flag, max
         * response size and redirect disabling.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

    }

    public OpenAPIConnectionParams params = new OpenAPIConnectionParams();

    public static final String connectionType = "OpenAPI";

    /**
     * Builds credentials for the configured authType. BEARER in GLOBAL mode copies
     * params.bearerToken as stored; otherwise it uses the decrypted per-user credential, but only
     * when that is a SingleFieldCredential, else the token stays null. OAUTH2 copies the client
     * configuration and then fetches a token.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Only checked when assertions are enabled; the final cast enforces the type anyway.
        assert clazz.isAssignableFrom(SerializableOpenAPICredentials.class);
        SerializableOpenAPICredentials creds = new SerializableOpenAPICredentials();
        creds.authType = params.authType;
        switch (creds.authType) {
            case NONE:
                break;
            case BASIC_AUTH:
                // Basic credentials are always taken from the credential utility, whichever
                // credentials mode is set.
                var basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
                creds.user = basicCreds.user;
                creds.password = SecretString.buildOrNull(basicCreds.password);
                break;
            case BEARER:
                if (credentialsMode == CredentialsMode.GLOBAL) {
                    creds.bearerToken = params.bearerToken;
                } else {
                    var decryptedCreds = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(this, ctx);

                    if (decryptedCreds instanceof ICredentialsService.SingleFieldCredential dCreds) {
                        creds.bearerToken = SecretString.buildOrNull(dCreds.value);
                    }
                }
                break;
            case OAUTH2:
                creds.oauth2clientId = params.clientId;
                creds.oauth2clientSecret = params.clientSecret;
                creds.oauth2Scope = params.scope;
                creds.oauth2AppName = params.oauthAppName;
                creds.oauth2AuthMethod = params.oauthAuthMethod;
                creds.oauth2AuthorizationEndpoint = params.oauthServerMetadata.authorizationEndpoint;
                creds.oauth2TokenEndpoint = params.oauthServerMetadata.tokenEndpoint;
                creds.oauth2RegistrationEndpoint = params.oauthServerMetadata.registrationEndpoint;

                // May perform a token request. Failures surface as CodedRuntimeException thrown
                // from getAccessToken, not as the declared checked exceptions.
                OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getProxySettings());
                // The refresh token is only carried in PER_USER mode. GLOBAL mode uses the
                // client-credentials grant, and its refresh token is not kept.
                if (credentialsMode == CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = SecretString.buildOrNull(tokens.getRefreshToken());
                }
                creds.oauth2AccessToken = SecretString.buildOrNull(tokens.getAccessToken());
                break;
        }
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Intentionally empty. Variables are expanded at use time instead, with the calling user's
     * context, in buildDefaultOAuth2Client, getResolvedServerURL and OpenAPIClient.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Encrypts the three secret fields, each under its own field label. decryptLocalFields uses
     * the same labels ("Password", "Token", "Client secret") for the matching secret access
     * context.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .connection(type, name)
                        .field("Password")
                        .build(),
                params.password
        );

        params.bearerToken = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .connection(type, name)
                        .field("Token")
                        .build(),
                params.bearerToken
        );

        params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .connection(type, name)
                        .field("Client secret")
                        .build(),
                params.clientSecret
        );

        // Header values are encrypted as well, since they may carry credentials such as API keys.
        AbstractSQLConnection.CustomDatabaseProperty.encryptList(authCtx, this, params.headers, cryptoService);
    }

    /**
     * Mirror of encryptLocalFields. The secretVisibility of the context governs decryption, and
     * the result replaces the params fields in place.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        this.params.password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name)
                        .field("Password")
                        .build(),
                params.password
        );

        this.params.bearerToken = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name)
                        .field("Token")
                        .build(),
                params.bearerToken
        );

        this.params.clientSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name)
                        .field("Client secret")
                        .build(),
                params.clientSecret
        );

        AbstractSQLConnection.CustomDatabaseProperty.decryptList(this, ctx, params.headers, cryptoService);
    }

    @Override
    public String getOAuth2ClientId() {
        return params.clientId;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // True for basic auth in either credentials mode; the other auth types never report a
        // basic credential.
        return params.authType == AuthType.BASIC_AUTH;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the stored params, so the password is whatever state params.password is in at
        // call time.
        return new ICredentialsService.BasicCredential(params.user, SecretString.getSecretOrNull(params.password));
    }

    public boolean actuallyHasPerUserBearerCredential() {
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.BEARER;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return params.refreshTokenRotation;
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        var variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        String scope = vc.expand(params.scope);
        // A blank or whitespace-only scope becomes null, so the builder receives no scope rather
        // than an empty one.
        if (StringUtils.isBlank(scope))
            scope = null;
        final String clientId = vc.expand(params.clientId);
        final String clientSecret = vc.expand(SecretString.getSecretOrNull(params.clientSecret));
        final String authorizationEndpoint = vc.expand(params.oauthServerMetadata.authorizationEndpoint);
        final String tokenEndpoint = vc.expand(params.oauthServerMetadata.tokenEndpoint);
        // Dereferences params.oauthAuthMethod, so that field must be non-null; it defaults to
        // CLIENT_SECRET_BASIC.
        final ClientAuthenticationMethod clientAuthMethod = params.oauthAuthMethod.toNimbusType();
        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);
        boolean useCache = getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);

        return new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .clientAuthMethod(clientAuthMethod)
                .scope(scope) // could be null
                .usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    private OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // Adapts an AuthCtx into a CredentialResolutionContext with a null second argument, so
        // both public overloads share one path.
        return getAccessToken(new CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * Decrypts the connection's fields first, so the client secret is plaintext when the
     * token-request client is built. PER_USER mode exchanges the user's stored refresh token and
     * may update it. GLOBAL mode uses the client-credentials grant with the optional cache.
     */
    private OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {
        PasswordEncryptionService cryptoService = (PasswordEncryptionService) SpringUtils.getBean(PasswordEncryptionService.class);
        decryptFields(ctx, cryptoService);

        boolean useCache = getDkuPropertiesAsParams(ctx).getBoolParam("dku.connection.oauth.enableCache", true);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if (credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
        } catch (DKUSecurityException e) {
            // Keeps the security exception's own error code and wraps it as unchecked.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            // URI, parse and I/O failures are all reported as an invalid connection configuration.
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    private Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    private Params getDkuPropertiesAsParams(CredentialResolutionContext ctx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(ctx));
    }

    /**
     * Reads the max response size, defaulting to 10240 KiB. For example a setting of 0 or -5
     * yields 1, and 500 yields 500.
     */
    public long getMaxResponseSizeKiB(AuthCtx authCtx) {
        return Math.max(
                getDkuPropertiesAsParams(authCtx)
                        .getLongParam(MAX_RESPONSE_SIZE_KIB_PROPERTY, DEFAULT_MAX_RESPONSE_SIZE_KIB),
                MIN_MAX_RESPONSE_SIZE_KIB
        );
    }

    /**
     * Checks access, resolves credentials, then returns the raw header value. Basic yields
     * "user:password", with a null password becoming an empty one, for example "alice:". Bearer
     * yields the token or an empty string. OAuth2 yields the access token. NONE reaches the
     * default branch and throws Error, so callers only use it for the three authenticating types.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to connection " + name + " is not authorized.", "connection-access-denied");
        }

        try {
            var creds = getFullyResolvedCredentials(new CredentialResolutionContext(authCtx, null), SerializableOpenAPICredentials.class);

            return switch (creds.authType) {
                case BASIC_AUTH -> {
                    var password = SecretString.getSecretOrNull(creds.password);
                    if (password == null) {
                        password = "";
                    }

                    yield creds.user + ":" + password;
                }
                case BEARER -> {
                    var token = SecretString.getSecretOrNull(creds.bearerToken);
                    if (token == null) {
                        // an empty token makes requests fail when bearer auth is configured without a value
                        token = "";
                    }

                    yield token;
                }
                case OAUTH2 -> SecretString.getSecretOrNull(creds.oauth2AccessToken);
                default -> throw new Error("Unreachable");
            };
        } catch (DKUSecurityException | IOException | SQLException e) {
            // Resolution failures are reported as an access denial with the same code as the
            // permission check.
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    @Override
    public void discoverOAuthConfig(AuthCtx authCtx) throws URISyntaxException {
        var variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        String serverURL = vc.expand(params.serverURL);

        params.oauthServerMetadata = OAuth2ConfigDiscovery.discoverConfig(serverURL, getProxySettings());

        //   automatically set oauthAuthMethod
        if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported != null) {
            if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_BASIC;
            } else if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_post")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_POST;
            } else if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("none")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.NONE;
            }
        }

        // Scopes are space-joined, for example ["read", "write"] becomes "read write". An absent
        // or empty list clears the scope, which buildDefaultOAuth2Client then sends as no scope.
        if (params.oauthServerMetadata.scopesSupported != null && !params.oauthServerMetadata.scopesSupported.isEmpty()) {
            params.scope = StringUtils.join(params.oauthServerMetadata.scopesSupported, " ");
        } else {
            params.scope = null;
        }
    }

    @Override
    public OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String redirectURL) throws DKUSecurityException {
        var variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        final String registrationEndpoint = vc.expand(params.oauthServerMetadata.registrationEndpoint);
        logger.info("Using OAuth2 registration endpoint: " + registrationEndpoint);
        final String appName = vc.expand(params.oauthAppName);
        final String logoURL = vc.expand(params.oauthLogoURL);

        Set<OAuth2DCRHelper.DCRGrantType> grantTypes = new HashSet<>();
        grantTypes.add(OAuth2DCRHelper.DCRGrantType.REFRESH_TOKEN);
        if (credentialsMode == CredentialsMode.GLOBAL) {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.CLIENT_CREDENTIALS);
        } else {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.AUTHORIZATION_CODE);
        }

        return OAuth2DCRHelper.registerDynamicClient(registrationEndpoint,
                appName,
                logoURL,
                params.oauthAuthMethod,
                grantTypes,
                redirectURL,
                getProxySettings());
    }

    /**
     * A null authCtx skips both the access check and variable expansion, so the raw stored URL is
     * returned. With a project key, project-scoped variables are used.
     */
    public String getResolvedServerURL(AuthCtx authCtx, @Nullable String projectKey) throws UnauthorizedException {
        if (authCtx != null && !isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to connection " + name + " is not authorized.", "connection-access-denied");
        }

        var serverURL = params.serverURL;

        if (authCtx != null) {
            var variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
            var vc = StringUtils.isBlank(projectKey)
                    ? variablesService.getForConnectionAndUser(this, authCtx)
                    : variablesService.getForConnectionAndProjectAndUser(this, authCtx, projectKey);

            serverURL = vc.expand(serverURL);
        }

        // Checked after expansion, so a URL that expands to blank is rejected as well as a blank
        // stored one.
        if (StringUtils.isBlank(serverURL)) {
            throw new IllegalArgumentException("OpenAPI server URL can't be empty");
        }

        return serverURL;
    }

    /**
     * Same as the two-argument overload without a project key, so only connection and user
     * variables apply.
     */
    public OpenAPIClient getClient(AuthCtx authCtx) throws Exception {
        return getClient(authCtx, null);
    }

    /**
     * Checks access before decrypting, and decrypts only when authCtx is non-null. The returned
     * client owns a pooled HTTP client, so the caller must close it.
     */
    public OpenAPIClient getClient(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to connection " + name + " is not authorized.", "connection-access-denied");
        }

        if (authCtx != null) {
            decryptFields(authCtx, getPasswordEncryptionService());
        }

        return new OpenAPIClient(authCtx, this, projectKey);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testOpenAPI(authCtx, this);
    }


    /**
     * Per-use HTTP client bound to one connection and user. execute signs each request and adds
     * headers; close releases the underlying pool.
     */
    public static class OpenAPIClient implements AutoCloseable {

        private final AuthCtx authCtx;

        private final OpenAPIConnection connection;

        @Nullable
        private final VariablesContext variablesContext;

        private final ProxySettings proxySettings;

        private final CloseableHttpClient httpClient;

        /**
         * Builds the variables context, proxy, redirect policy, connection pool and timeouts once.
         * Every later execute call reuses them.
         */
        public OpenAPIClient(AuthCtx authCtx, OpenAPIConnection connection, @Nullable String projectKey) {
            this.authCtx = authCtx;
            this.connection = connection;

            if (authCtx == null) {
                variablesContext = null;
            } else {
                VariablesService variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
                variablesContext = StringUtils.isBlank(projectKey)
                        ? variablesService.getForConnectionAndUser(connection, authCtx)
                        : variablesService.getForConnectionAndProjectAndUser(connection, authCtx, projectKey);
            }

            proxySettings = connection.getProxySettings();

            HttpClientBuilder builder = HttpClientBuilder.create();

            // Added first so the perf marker runs before any other request interceptor.
            builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            ProxyUtils.applyProxySettings(proxySettings, builder);

            // Either no redirect handling at all, or a redirect strategy that checks redirect
            // targets against the IP blacklist using the proxy settings.
            if (connection.getDkuPropertiesAsParams(authCtx).getBoolParam(DISABLE_REDIRECTS_PROPERTY, false)) {
                builder.disableRedirectHandling();
            } else {
                builder.setRedirectStrategy(new DefaultRedirectStrategyWithIPBlacklist(proxySettings));
            }

            // The pool allows at most 10 connections in total and 10 per route.
            // trustAnySSLCertificate controls certificate checking.
            PoolingHttpClientConnectionManager cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, connection.params.trustAnySSLCertificate);
            cm.setMaxTotal(10);
            cm.setDefaultMaxPerRoute(10);

            // Example: requestTimeoutMs 50 gives 100 ms, and 10000 stays 10000. The same value is
            // used for both connect and socket timeouts.
            int timeoutMs = Math.max(connection.params.requestTimeoutMs, 100);
            RequestConfig config = RequestConfig.custom()
                                                .setConnectTimeout(timeoutMs)
                                                .setSocketTimeout(timeoutMs)
                                                .build();

            builder.setConnectionManager(cm);
            builder.setDefaultRequestConfig(config);

            httpClient = builder.build();
        }

        /**
         * Validates the target URI against the IP blacklist before any credential is fetched. The
         * auth value is then resolved anew on every call, so OAuth2 tokens are requested per
         * request unless the token cache serves them.
         */
        public CloseableHttpResponse execute(HttpRequestBase request) throws Exception {
            IPBlacklistVerifier.validateUriNotBlacklisted(request.getURI().toString(), proxySettings);

            if (connection.params.authType == AuthType.BASIC_AUTH) {
                String userPassword = connection.getAuthToken(authCtx);
                // "user:" is not blank, so a user with an empty password passes. Only a blank
                // result is rejected.
                if (StringUtils.isBlank(userPassword)) {
                    throw new IllegalArgumentException("A username and password are required for basic authentication");
                }

                // The header carries Base64 of "user:password", for example "Basic " followed by
                // the encoding of "alice:secret".
                request.setHeader("Authorization", "Basic " + Base64.encode(userPassword));
            } else if (connection.params.authType == AuthType.BEARER) {
                String token = connection.getAuthToken(authCtx);
                if (StringUtils.isBlank(token)) {
                    throw new IllegalArgumentException("A token value is required for bearer token authentication");
                }

                request.setHeader("Authorization", "Bearer " + token);
            } else if (connection.params.authType == AuthType.OAUTH2) {
                String token = connection.getAuthToken(authCtx);
                if (StringUtils.isBlank(token)) {
                    throw new IllegalArgumentException("A token value is required for OAuth 2 authentication");
                }

                request.setHeader("Authorization", "Bearer " + token);
            }

            // Custom headers are applied after auth. setHeader replaces any existing header of the
            // same name, so a custom header overrides earlier ones, except that Authorization is
            // skipped whenever auth is enabled.
            for (AbstractSQLConnection.CustomDatabaseProperty header : connection.params.headers) {
                // expandAllowUnresolved tolerates unknown variables instead of failing the
                // request.
                String headerName = (variablesContext == null) ? header.name : variablesContext.expandAllowUnresolved(header.name);
                String headerValue = (variablesContext == null) ? header.value : variablesContext.expandAllowUnresolved(header.value);

                // A header whose name expands to blank is dropped, while a blank value is still
                // sent.
                if (StringUtils.isBlank(headerName)) {
                    continue;
                } else if (StringUtils.equalsIgnoreCase(headerName, "Authorization") && connection.params.authType != AuthType.NONE) {
                    // in case auth is enabled, ignore any Authorization header defined by the user
                    continue;
                }

                request.setHeader(headerName, headerValue);
            }

            // The caller must close the returned response so its connection returns to the pool.
            return httpClient.execute(request);
        }

        @Override
        public void close() throws IOException {
            this.httpClient.close();
        }

    }

}
