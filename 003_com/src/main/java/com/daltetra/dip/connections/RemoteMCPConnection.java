/*
 * Defines a connection to a remote MCP server and builds clients that talk to it. The nested
 * params class holds the server URL, transport choice, timeouts, auth type, OAuth2 settings and
 * extra headers. Credentials are resolved per auth type: basic, bearer, or OAuth2, using a
 * client-credentials grant in GLOBAL mode or a refresh-token exchange in PER_USER mode.
 * discoverOAuthConfig writes the server metadata, auth method and scope into params, and
 * registerOAuth2Client and buildOAuth2Client read them later. RemoteMCPClient turns the resolved
 * credential into an Authorization header, splits the URL, picks a transport, initializes with
 * timeouts, and maps common failures to readable messages.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.OAuth2ConfigDiscovery;
import com.daltetra.dip.security.model.OAuth2DCRHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.SecretString;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;

/**
 * Remote MCP connection whose secret fields are encrypted at rest and that supports basic, bearer
 * and per-user OAuth2 credentials plus OAuth2 discovery and dynamic client registration.
 */
public class RemoteMCPConnection extends DSSConnection implements ConnectionWithEncryptedFields,
        ConnectionWithBasicCredential, ConnectionWithPerUserOAuth2Credentials,
        ConnectionWithOAuth2DCRSupport, ConnectionWithOAuth2ConfigDiscoverySupport {

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.remotemcp");

    public static final String connectionType = "RemoteMCP";

    /**
     * Stored settings for the connection; string fields such as serverURL, scope, clientId,
     * clientSecret, endpoints, app name and logo URL are expanded with per-connection, per-user
     * variables at the point of use, not when loaded.
     */
    public static class RemoteMCPConnectionParams extends DkuConnectionParams {

        /**
         * Expanded before use, then split by RemoteMCPClient into scheme+host+port and path+query;
         * a blank value after expansion is rejected with IllegalArgumentException.
         */
        public String serverURL;
        /**
         * False selects the streamable HTTP transport with the URL path as endpoint; true selects
         * the SSE transport with the URL path as SSE endpoint.
         */
        public boolean useSSETransport;
        // Timeout of the client initialization, in seconds
        public int initTimeout = 60;
        // Timeout of each mcp request (for instance a complete tool call)
        public int requestTimeout = 3600;

        // Authentication
        public AuthType    authType = AuthType.NONE;
        /**
         * Only read for BASIC_AUTH; getGlobalCredential builds the shared credential from user and
         * password.
         */
        public String user;
        public SecretString password;
        /**
         * Used as is in GLOBAL credentials mode; in other modes the token comes from the stored
         * per-user credential instead.
         */
        public SecretString bearerToken;

        /**
         * Starts non-null so endpoint reads work before discovery; discoverOAuthConfig replaces
         * the whole object.
         */
        public OAuth2ConfigDiscovery.DSSOAuthServerMetadata oauthServerMetadata = new OAuth2ConfigDiscovery.DSSOAuthServerMetadata();
        public String      clientId;
        public SecretString clientSecret;
        public String oauthAppName;
        public String oauthLogoURL;
        /**
         * Set by discoverOAuthConfig from the server's supported methods; buildOAuth2Client calls
         * toNimbusType on it without a null check, so OAUTH2 connections need it set first.
         */
        public OAuth2DCRHelper.AuthMethod oauthAuthMethod;
        /**
         * Space-separated scope list; a value that is blank after expansion is passed to the
         * OAuth2 client as null.
         */
        public String scope;
        public boolean refreshTokenRotation;

        /**
         * Extra headers sent on every MCP request; an Authorization entry (any case) is skipped
         * unless authType is NONE.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> headers = new ArrayList<>();
        /**
         * Free-form properties read through Params; "dku.connection.oauth.enableCache" (default
         * true) switches the OAuth2 access-token cache.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }


    public RemoteMCPConnectionParams params = new RemoteMCPConnectionParams();

    public enum AuthType { NONE, BASIC_AUTH, BEARER, OAUTH2 }

    /**
     * Snapshot of resolved credentials; only the fields for the chosen authType are filled and the
     * rest stay null.
     */
    public static class SerializableRemoteMCPCredentials implements ICredentialsService.BasicCredentialConvertible {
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
            // A null password SecretString yields a null password in the basic credential.
            return new ICredentialsService.BasicCredential(user, SecretString.getSecretOrNull(password));
        }

        public String toBearerToken() {
            return SecretString.getSecretOrNull(bearerToken);
        }

        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            // Carries only the access token; the refresh token and client settings are not part of
            // the converted credential.
            return new ICredentialsService.OAuth2Credential(SecretString.getSecretOrNull(oauth2AccessToken));
        }
    }

    /**
     * Fills a credentials snapshot according to params.authType; NONE matches no branch, so it
     * returns a snapshot with only authType set.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Checked only when JVM assertions are enabled; otherwise a mismatched class fails at the
        // final cast.
        assert clazz.isAssignableFrom(SerializableRemoteMCPCredentials.class);

        final SerializableRemoteMCPCredentials creds = new SerializableRemoteMCPCredentials();
        creds.authType = params.authType;
        switch (creds.authType) {
            case BASIC_AUTH -> {
                // The credential utility returns the basic credential for this connection and auth
                // context, decrypted.
                ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx.authCtx);
                creds.user = basicCreds.user;
                creds.password = SecretString.buildOrNull(basicCreds.password);
            }
            case BEARER -> {
                // GLOBAL mode uses the token from params; otherwise only a SingleFieldCredential
                // supplies it, and any other credential kind leaves bearerToken null, which
                // getAuthToken turns into an empty string.
                if (credentialsMode == CredentialsMode.GLOBAL) {
                    creds.bearerToken = params.bearerToken;
                } else {
                    ICredentialsService.Credential decryptedCreds = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(this, ctx.authCtx);
                    if (decryptedCreds instanceof ICredentialsService.SingleFieldCredential dCreds) {
                        creds.bearerToken = SecretString.buildOrNull(dCreds.value);
                    }
                }
            }
            case OAUTH2 -> {
                // OAuth2 settings are copied as stored, without variable expansion;
                // buildOAuth2Client does its own expansion when the token is fetched.
                creds.oauth2clientId = params.clientId;
                creds.oauth2clientSecret = params.clientSecret;
                creds.oauth2Scope = params.scope;
                creds.oauth2AppName = params.oauthAppName;
                creds.oauth2AuthMethod = params.oauthAuthMethod;
                creds.oauth2AuthorizationEndpoint = params.oauthServerMetadata.authorizationEndpoint;
                creds.oauth2TokenEndpoint = params.oauthServerMetadata.tokenEndpoint;
                creds.oauth2RegistrationEndpoint = params.oauthServerMetadata.registrationEndpoint;
                // Failures here surface as CodedRuntimeException from getAccessToken rather than
                // the checked exceptions of this method.
                final OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx.authCtx, getProxySettings());
                // Only the per-user flow has a refresh token; the GLOBAL client-credentials grant
                // yields just an access token.
                if (credentialsMode == CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = SecretString.buildOrNull(tokens.getRefreshToken());
                }
                creds.oauth2AccessToken = SecretString.buildOrNull(tokens.getAccessToken());
            }
        }
        return clazz.cast(creds);
    }


    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Intentionally empty: variables are instead expanded at use time through VariablesService
     * with the user's context.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // do nothing

    }

    @Override
    public List<AbstractSQLConnection.CustomDatabaseProperty> getDkuProperties() {
        return params.dkuProperties;
    }

    /**
     * Rebuilt from the property list on every call, so property edits take effect immediately.
     */
    private Params getDkuPropertiesAsParams() {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties());
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Only password, bearerToken and clientSecret go through the crypto service; all other fields
     * are stored as entered.
     */
    @Override
    public void encryptFields(PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(params.password);
        params.bearerToken = cryptoService.encryptIfNotEncryptedOrEmpty(params.bearerToken);
        params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(params.clientSecret);
    }

    /**
     * Reverses encryptFields on the same three fields, replacing the values in params in place.
     */
    @Override
    public void decryptFields(PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(params.password);
        params.bearerToken = cryptoService.decryptIfEncrypted(params.bearerToken);
        params.clientSecret = cryptoService.decryptIfEncrypted(params.clientSecret);
    }

    @Override
    public String getOAuth2ClientId() {
        return params.clientId;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // True for BASIC_AUTH in any credentials mode.
        return params.authType == AuthType.BASIC_AUTH;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, SecretString.getSecretOrNull(params.password));
    }

    public boolean actuallyHasPerUserBearerCredential() {
        // Bearer tokens are per user only in PER_USER mode; in GLOBAL mode the token lives in
        // params.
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

    /**
     * Builds an OAuth2 client from variable-expanded settings; PKCE is always enabled and the
     * proxy comes from the caller.
     */
    @Override
    public OAuth2Client buildOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        final VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);

        // Blank after expansion becomes null, e.g. a scope of "  " makes the client send no scope.
        String scope = vc.expand(params.scope);
        if (StringUtils.isBlank(scope)) {
            scope = null;
        }

        final String clientId = vc.expand(params.clientId);
        final String clientSecret = vc.expand(SecretString.getSecretOrNull(params.clientSecret));

        final String authorizationEndpoint = vc.expand(params.oauthServerMetadata.authorizationEndpoint);
        final String tokenEndpoint = vc.expand(params.oauthServerMetadata.tokenEndpoint);

        // Maps the stored auth method to the OAuth2 library's client authentication method type.
        final ClientAuthenticationMethod clientAuthMethod = params.oauthAuthMethod.toNimbusType();
        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);
        // Defaults to true, so the access-token cache is used unless the property is set to false.
        final boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        return new OAuth2Client.Builder()
                .authorizationEndpoint(authorizationEndpoint)
                .tokenEndpoint(tokenEndpoint)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .clientAuthMethod(clientAuthMethod)
                .scope(scope)
                .usePkce(true)
                .proxy(proxySettings)
                .useAccessTokenCache(useCache)
                .build();
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Returns just the access token; errors arrive as CodedRuntimeException thrown by
        // getAccessToken.
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    /**
     * Fetches an access token: PER_USER exchanges the user's refresh token (with possible update
     * of the stored one), other modes run a client-credentials grant using the cache flag.
     */
    private OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        // Runs before building the client so buildOAuth2Client reads the plain client secret; it
        // rewrites this connection's params in place.
        decryptFields(cryptoService);
        final boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);

        logger.info("Exchanging user's refresh token for an access token");
        try {
            final OAuth2Client oAuth2Client = buildOAuth2Client(proxySettings, authCtx);

            if (credentialsMode == CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(authCtx, oAuth2Client, false);
            } else {
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch (DKUSecurityException e) {
            // Security errors keep their own error code; the cause is attached.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            // URL, parse and I/O errors are all reported as an invalid connection configuration.
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    /**
     * Returns the credential as a string: "user:password" for basic, the raw token for bearer, the
     * access token for OAuth2; access is checked before any credential is resolved.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException {
        if (!isFreelyUsableBy(authCtx))
            throw new UnauthorizedException("Access to connection " + name + " is not authorized.", "connection-access-denied");

        try {
            SerializableRemoteMCPCredentials creds = getFullyResolvedCredentials(new CredentialResolutionContext(authCtx, null), SerializableRemoteMCPCredentials.class);
            switch (creds.authType) {
                case BASIC_AUTH:
                    // A missing password becomes empty, e.g. user "svc" with no password gives
                    // "svc:".
                    String password = SecretString.getSecretOrNull(creds.password);
                    if (password == null) {
                        password = "";
                    }
                    return creds.user + ":" + password;
                case BEARER:
                    String token = SecretString.getSecretOrNull(creds.bearerToken);
                    if (token == null) {
                        token = "";
                    }
                    return token;
                case OAUTH2:
                    // May be null when no access token was obtained; RemoteMCPClient rejects a
                    // blank or null token.
                    return SecretString.getSecretOrNull(creds.oauth2AccessToken);
                default:
                    // Reached for NONE; RemoteMCPClient only calls this method for the three other
                    // auth types.
                    throw new Error("Unreachable");
            }
        } catch (DKUSecurityException | IOException | SQLException e) {
            // Every checked resolution failure is reported as an access-denied
            // UnauthorizedException carrying the cause.
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    @Override
    public void discoverOAuthConfig(AuthCtx authCtx) throws URISyntaxException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        final VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);
        final String serverURL = vc.expand(params.serverURL);
        params.oauthServerMetadata = OAuth2ConfigDiscovery.discoverConfig(serverURL);

        if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported != null) {
            // Preference order is client_secret_basic, then client_secret_post, then none; if the
            // list is null or matches none of these, the earlier auth method is kept.
            if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_BASIC;
            } else if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_post")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_POST;
            } else if (params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("none")) {
                params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.NONE;
            }
        }

        if (params.oauthServerMetadata.scopesSupported != null && !params.oauthServerMetadata.scopesSupported.isEmpty()) {
            // E.g. supported scopes ["read", "write"] become scope "read write".
            params.scope = StringUtils.join(params.oauthServerMetadata.scopesSupported, " ");
        } else {
            // Reset any previously configured scope
            params.scope = null;
        }
    }

    @Override
    public OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String redirectURL) throws DKUSecurityException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        final VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);
        final String registrationEndpoint = vc.expand(params.oauthServerMetadata.registrationEndpoint);
        logger.info("Using OAuth2 registration endpoint: " + registrationEndpoint);
        final String appName = vc.expand(params.oauthAppName);
        final String logoURL = vc.expand(params.oauthLogoURL);

        final Set<OAuth2DCRHelper.DCRGrantType> grantTypes = new HashSet<>();
        // Refresh token is always requested; GLOBAL adds client credentials, other modes add
        // authorization code, e.g. PER_USER asks for {REFRESH_TOKEN, AUTHORIZATION_CODE}.
        grantTypes.add(OAuth2DCRHelper.DCRGrantType.REFRESH_TOKEN);
        if (credentialsMode == CredentialsMode.GLOBAL) {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.CLIENT_CREDENTIALS);
        } else {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.AUTHORIZATION_CODE);
        }

        return OAuth2DCRHelper.registerDynamicClient(
                registrationEndpoint, appName, logoURL, params.oauthAuthMethod,
                grantTypes, redirectURL, getProxySettings());
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testRemoteMCP(authCtx, this);
    }

    /**
     * Checks access, then builds a client whose constructor already performs the MCP handshake;
     * the caller owns the client and must close it.
     */
    public RemoteMCPClient getMCPClient(AuthCtx authCtx) throws Exception {
        if (!isFreelyUsableBy(authCtx))
            throw new UnauthorizedException("Access to connection " + name + " is not authorized.", "connection-access-denied");

        return new RemoteMCPClient(authCtx, this);
    }

    /**
     * Live MCP session: constructing it connects and initializes, and close releases the
     * underlying client.
     */
    public static class RemoteMCPClient implements AutoCloseable {
        private final McpSyncClient mcpClient;

        public RemoteMCPClient(AuthCtx authCtx, RemoteMCPConnection connection) throws Exception {

            // Template request whose headers the transport copies onto each request it sends.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
            if (connection.params.authType == AuthType.BASIC_AUTH) {
                // The "user:password" string is Base64-encoded, e.g. "u:p" becomes "Basic dTpw".
                String userPassword = connection.getAuthToken(authCtx);
                if (StringUtils.isBlank(userPassword)) {
                    throw new IllegalArgumentException("A username and password are required for basic authentication");
                }
                requestBuilder = requestBuilder.header("Authorization", "Basic " + Base64.encode(userPassword));
            } else if (connection.params.authType == AuthType.BEARER) {
                // An empty token from getAuthToken (no stored token) is blank and is rejected
                // here.
                String token = connection.getAuthToken(authCtx);
                if (StringUtils.isBlank(token)) {
                    throw new IllegalArgumentException("A token value is required for bearer token authentication");
                }
                requestBuilder = requestBuilder.header("Authorization", "Bearer " + token);
            } else if (connection.params.authType == AuthType.OAUTH2) {
                // OAuth2 access tokens are sent with the Bearer scheme; a null token counts as
                // blank and is rejected.
                String token = connection.getAuthToken(authCtx);
                if (StringUtils.isBlank(token)) {
                    throw new IllegalArgumentException("A token value is required for OAuth 2 authentication");
                }
                requestBuilder = requestBuilder.header("Authorization", "Bearer " + token);
            }

            // Custom headers are added after auth so a configured auth type always controls
            // Authorization; with NONE a custom Authorization header is sent unchanged.
            for (AbstractSQLConnection.CustomDatabaseProperty header : connection.params.headers) {
                if (StringUtils.equalsIgnoreCase(header.name, "Authorization") && connection.params.authType != AuthType.NONE) {
                    // Ignore custom Authorization header if authentication was setup
                    continue;
                }
                // Names and values are sent as stored, without variable expansion.
                requestBuilder.header(header.name, header.value);
            }

            final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            final VariablesContext vc = variablesService.getForConnectionAndUser(connection, authCtx);
            final String serverURL = vc.expand(connection.params.serverURL);

            String host;
            String endpoint;
            try {
                // Thrown directly: only URISyntaxException is caught below.
                if (StringUtils.isBlank(serverURL)) {
                    throw new IllegalArgumentException("MCP server URL can't be empty");
                }
                URI serverURI = new URI(serverURL);
                // We need to split the server URL into [scheme + host] and endpoint
                // e.g. "https://example.com:8080/mcp/" is split into
                //  host = "https://example.com:8080"
                //  endpoint = "/mcp/"
                // Assemble host manually as URI.getHost() does not include port
                host = new URI(serverURI.getScheme(), null, serverURI.getHost(), serverURI.getPort(), null, null, null).toString();
                endpoint = serverURI.getPath();
                if (StringUtils.isBlank(endpoint)) {
                    endpoint = "/";
                }
                if (!StringUtils.isBlank(serverURI.getQuery())) {
                    endpoint += "?" + serverURI.getQuery();
                }
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid MCP server URL: " + serverURL, e);
            }

            McpClientTransport transport;
            // Both transports take the same request template, so auth and custom headers apply to
            // either.
            if (!connection.params.useSSETransport) {
                transport = HttpClientStreamableHttpTransport.builder(host)
                        .endpoint(endpoint)
                        .requestBuilder(requestBuilder)
                        .build();
            } else {
                transport = HttpClientSseClientTransport.builder(host)
                        .sseEndpoint(endpoint)
                        .requestBuilder(requestBuilder)
                        .build();
            }

            // Use seven days as an upper bound when a zero timeout was chosen
            Duration initTimeout;
            // Zero means no limit and becomes seven days; any other value is taken as seconds,
            // e.g. 60 gives one minute.
            if (connection.params.initTimeout == 0) {
                initTimeout = Duration.ofDays(7);
            } else {
                initTimeout = Duration.ofSeconds(connection.params.initTimeout);
            }
            Duration requestTimeout;
            if (connection.params.requestTimeout == 0) {
                requestTimeout = Duration.ofDays(7);
            } else {
                requestTimeout = Duration.ofSeconds(connection.params.requestTimeout);
            }

            // Only builds the client; no request is sent until initialize.
            mcpClient = McpClient.sync(transport)
                    .initializationTimeout(initTimeout)
                    .requestTimeout(requestTimeout)
                    .build();

            logger.debug("Initializing MCP client for server " + host + endpoint);
            // This call actually communicates with the server
            try {
                mcpClient.initialize();
            } catch (Exception e) {
                // Closed before rethrowing because the constructor fails and the caller never
                // receives an object to close.
                mcpClient.close();
                // Failures are classified by their direct cause; unmatched cases fall through to
                // rethrow the original exception.
                if (e.getCause() instanceof TimeoutException timeoutException) {
                    throw new Exception("Client initialization timed out, consider raising 'Server initialization timeout' in the remote MCP connection settings", timeoutException);
                } else if (e.getCause() instanceof ConnectException connectException) {
                    // Messages quote the stored, unexpanded server URL; ConnectException with any
                    // other cause is rethrown as is.
                    if (connectException.getCause() instanceof UnresolvedAddressException unresolvedAddressException) {
                        throw new IllegalArgumentException("Failed to resolve server URL '" + connection.params.serverURL + "', check 'Server URL' in the remote MCP connection settings", unresolvedAddressException);
                    } else if (connectException.getCause() instanceof ClosedChannelException closedChannelException) {
                        throw new IllegalArgumentException("Failed to connect to '" + connection.params.serverURL + "', check 'Server URL' in the remote MCP connection settings", closedChannelException);
                    }
                } else if (e.getCause() instanceof RuntimeException runtimeException) {
                    // defaultString turns a null message into "", so the prefix checks below
                    // cannot fail on null.
                    String errorMessage = StringUtils.defaultString(runtimeException.getMessage());
                    if (errorMessage != null && errorMessage.startsWith("Failed to send message: DummyEvent")) {
                        // The server senses the request but responds unexpected data
                        throw new IllegalArgumentException(
                            "Failed to send MCP message to '" + connection.params.serverURL + "', make sure it is an MCP server"
                            + (!connection.params.useSSETransport ? ", also check if it requires the legacy SSE transport" : ""),
                            runtimeException);
                    } else if (errorMessage != null && errorMessage.startsWith("Failed to send message: AggregateResponseEvent")) {
                        // The server senses the request but throws an error (i.e. unauthorized)
                        int dataIndex = errorMessage.indexOf("data=");
                        // Takes text from the first "{" after "data=" up to the last "}", e.g.
                        // "...data={"error":"x"}]" yields {"error":"x"}; when "data=" is absent
                        // indexOf returns -1 and the search starts at the beginning.
                        int startIndex = errorMessage.indexOf("{", dataIndex);
                        int endIndex = errorMessage.lastIndexOf("}");
                        // Without a well-ordered pair of braces no payload is extracted and the
                        // original exception is rethrown.
                        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                            String jsonPayload = errorMessage.substring(startIndex, endIndex + 1);
                            throw new IllegalArgumentException(
                                    "Failed to send MCP message, this can be caused by invalid credentials, error was: " + jsonPayload,
                                    runtimeException);
                        }
                    }
                }
                throw e;
            }
        }

        /**
         * Reads the result stored by initialize and requires a non-blank server name in it.
         */
        public void test() throws Exception {
            McpSchema.InitializeResult status = mcpClient.getCurrentInitializationResult();
            if (StringUtils.isBlank(status.serverInfo().name())) {
                throw new IllegalArgumentException("Server name not found");
            }
            logger.debug("Successfully reached remote MCP server " + status.serverInfo().name() + " (version " + status.serverInfo().version() + ") using protocol version " + status.protocolVersion());
        }

        public McpSchema.ListToolsResult listTools() {
            // Subject to the configured request timeout.
            return mcpClient.listTools();
        }

        /**
         * Parses the tool input as a JSON object into the argument map and calls the tool named by
         * subtoolName; JSON that is not an object fails in Gson before any request.
         */
        public McpSchema.CallToolResult callTool(AgentToolRunner.AgentToolInput input) throws Exception {
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> json = new Gson().fromJson(input.input, mapType);
            McpSchema.CallToolRequest callToolRequest = new McpSchema.CallToolRequest(input.subtoolName, json);
            try {
                return mcpClient.callTool(callToolRequest);
            } catch (Exception e) {
                // Timeouts get a message pointing at the tool call timeout setting; all other
                // failures are rethrown unchanged.
                if (e.getCause() instanceof TimeoutException timeoutException) {
                    throw new Exception("Tool call timed out, consider raising 'Tool call timeout' in the remote MCP connection settings", timeoutException);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public void close() throws Exception {
            // Closes the underlying MCP client and its transport.
            mcpClient.close();
        }
    }
}
