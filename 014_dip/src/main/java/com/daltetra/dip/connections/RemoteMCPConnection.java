/*
 * Connects the platform to a remote Model Context Protocol server over HTTP and manages the
 * credentials that server requires. The settings in params feed three paths. Credential resolution
 * turns the configured auth type into a SerializableRemoteMCPCredentials, and getAuthToken
 * flattens that into a single token string. resolveHttpTarget combines that token with proxy
 * settings, variable-expanded custom headers and the split server URL into a request builder and
 * HTTP client settings. RemoteMCPClient uses that target to open a streamable-HTTP or SSE
 * transport and initialize a synchronous MCP client. For OAuth2, discoverOAuthConfig fills
 * params.oauthServerMetadata, which registerOAuth2Client and the token requests then read, so
 * discovery or manual entry of that metadata must come first.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.OAuth2ConfigDiscovery;
import com.daltetra.dip.security.model.OAuth2DCRHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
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
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class RemoteMCPConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithBasicCredential, ConnectionWithPerUserOAuth2Credentials, ConnectionWithOAuth2DCRSupport, ConnectionWithOAuth2ConfigDiscoverySupport {
    /**
     * Selects the credential branch in getFullyResolvedCredentials_internal and the Authorization
     * header built in resolveHttpTarget; NONE sends no Authorization header.
     */
    public enum AuthType { NONE, BASIC_AUTH, BEARER, OAUTH2 }
    /**
     * Carrier filled by getFullyResolvedCredentials_internal; only the fields matching authType
     * are set, and the rest stay null.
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
            // The password is unwrapped to plain text, or null when it is not set.
            return new ICredentialsService.BasicCredential(this.user, SecretString.getSecretOrNull(this.password));
        }

        public String toBearerToken() {
            return SecretString.getSecretOrNull(this.bearerToken);
        }

        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            return new ICredentialsService.OAuth2Credential(SecretString.getSecretOrNull(this.oauth2AccessToken));
        }
    }

    /**
     * Builds credentials for the current auth type. NONE sets only authType. BEARER reads the
     * token from params in GLOBAL mode, and otherwise from the decrypted per-user credential.
     * BASIC_AUTH always goes through the decrypted basic credential. OAUTH2 copies the client
     * configuration and discovered endpoints, then fetches tokens over the network.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The cast on return needs clazz to be a supertype of SerializableRemoteMCPCredentials;
        // with assertions disabled, a wrong class fails only at the cast.
        assert clazz.isAssignableFrom(SerializableRemoteMCPCredentials.class);
        SerializableRemoteMCPCredentials creds = new SerializableRemoteMCPCredentials();
        creds.authType = this.params.authType;
        switch (creds.authType) {
            case NONE:
                break;
            case BEARER: {
                if (this.credentialsMode == CredentialsMode.GLOBAL) {
                    creds.bearerToken = this.params.bearerToken;
                } else {
                    ICredentialsService.Credential decryptedCreds = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(this, ctx);
                    // Any other credential shape leaves bearerToken null; getAuthToken then
                    // returns an empty string, which resolveHttpTarget rejects as blank.
                    if (decryptedCreds instanceof ICredentialsService.SingleFieldCredential) {
                        ICredentialsService.SingleFieldCredential dCreds = (ICredentialsService.SingleFieldCredential) decryptedCreds;
                        creds.bearerToken = SecretString.buildOrNull(dCreds.value);
                    }
                }
                break;
            }
            case BASIC_AUTH: {
                ICredentialsService.BasicCredential basicCreds = ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
                creds.user = basicCreds.user;
                creds.password = SecretString.buildOrNull(basicCreds.password);
                break;
            }
            case OAUTH2: {
                creds.oauth2clientId = this.params.clientId;
                creds.oauth2clientSecret = this.params.clientSecret;
                creds.oauth2Scope = this.params.scope;
                creds.oauth2AppName = this.params.oauthAppName;
                creds.oauth2AuthMethod = this.params.oauthAuthMethod;
                creds.oauth2AuthorizationEndpoint = this.params.oauthServerMetadata.authorizationEndpoint;
                creds.oauth2TokenEndpoint = this.params.oauthServerMetadata.tokenEndpoint;
                creds.oauth2RegistrationEndpoint = this.params.oauthServerMetadata.registrationEndpoint;
                // getAccessToken decrypts params in place and performs the token request, so this
                // branch can fail with an unchecked CodedRuntimeException.
                OAuth2Client.AccessTokenResult tokens = getAccessToken(ctx, getProxySettings());
                // The refresh token is kept only in PER_USER mode; in GLOBAL mode getAccessToken
                // uses the client-credentials grant.
                if (this.credentialsMode == CredentialsMode.PER_USER) creds.oauth2RefreshToken = SecretString.buildOrNull(tokens.getRefreshToken());
                creds.oauth2AccessToken = SecretString.buildOrNull(tokens.getAccessToken());
                break;
            }
        }
        return clazz.cast(creds);
    }

    /**
     * Persisted settings of the connection. Secret fields and header values are encrypted at rest
     * by encryptLocalFields and decrypted in place by decryptLocalFields.
     */
    public static class RemoteMCPConnectionParams extends DkuConnectionParams {
        public String serverURL;
        public boolean useSSETransport;
        /**
         * Seconds allowed for the MCP initialize handshake; RemoteMCPClient maps 0 to seven days.
         */
        public int initTimeout = 60;
        /**
         * Seconds allowed for each MCP request, including tool calls; 0 likewise becomes seven
         * days.
         */
        public int requestTimeout = 3600;
        /**
         * When true, the HTTP client gets an SSLContext whose trust manager accepts every
         * certificate chain without checks.
         */
        public boolean trustAnySSLCertificate;
        public AuthType authType = AuthType.NONE;
        public String user;
        public SecretString password;
        public SecretString bearerToken;
        /**
         * Filled by discoverOAuthConfig; its authorization, token and registration endpoints are
         * read by the credential, client-building and registration methods.
         */
        public OAuth2ConfigDiscovery.DSSOAuthServerMetadata oauthServerMetadata = new OAuth2ConfigDiscovery.DSSOAuthServerMetadata();
        public String clientId;
        public SecretString clientSecret;
        public String oauthAppName;
        public String oauthLogoURL;
        /**
         * Chosen by discoverOAuthConfig from the server's advertised methods;
         * buildDefaultOAuth2Client dereferences it, so it must be set before tokens are requested.
         */
        public OAuth2DCRHelper.AuthMethod oauthAuthMethod;
        public String scope;
        public boolean refreshTokenRotation;
        /**
         * Name/value pairs sent as extra HTTP headers after variable expansion. Values go through
         * encryptList and decryptList, and an Authorization entry is ignored unless authType is
         * NONE.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> headers = new ArrayList<>();
        /**
         * Free-form properties read as Params, for example the dku.connection.oauth.enableCache
         * flag.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public RemoteMCPConnectionParams params = new RemoteMCPConnectionParams();

    public static final String connectionType = "RemoteMCP";

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Intentionally empty: server URL, headers and OAuth values are expanded later, at use time,
     * with user and project variable contexts.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    /**
     * Converts the dku properties resolved for an auth context into Params so flags can be read
     * with typed defaults; used when building the OAuth client.
     */
    private Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    /**
     * Same conversion, keyed by a credential resolution context; used by getAccessToken.
     */
    private Params getDkuPropertiesAsParams(CredentialResolutionContext ctx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(ctx));
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Encrypts the three secret params fields, labelling each with the connection and a field name
     * ("Password", "Token", "Client secret") that decryptLocalFields also uses. Header values are
     * handled by encryptList. user and clientId are stored as plain text.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        this.params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("Password").build(), this.params.password);
        this.params.bearerToken = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("Token").build(), this.params.bearerToken);
        this.params.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("Client secret").build(), this.params.clientSecret);
        AbstractSQLConnection.CustomDatabaseProperty.encryptList(authCtx, this, this.params.headers, cryptoService);
    }

    /**
     * Mirror of encryptLocalFields. It applies the context's secret visibility, replaces the
     * params fields in place, and decrypts header values through decryptList.
     */
    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        this.params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("Password").build(), this.params.password);
        this.params.bearerToken = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("Token").build(), this.params.bearerToken);
        this.params.clientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("Client secret").build(), this.params.clientSecret);
        AbstractSQLConnection.CustomDatabaseProperty.decryptList(this, ctx, this.params.headers, cryptoService);
    }

    @Override
    public String getOAuth2ClientId() {
        return this.params.clientId;
    }

    /**
     * True for BASIC_AUTH whatever the credentials mode; per-user basic credentials are then
     * fetched by getFullyResolvedCredentials_internal.
     */
    @Override
    public boolean actuallyHasBasicCredential() {
        return this.params.authType == AuthType.BASIC_AUTH;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Global basic credential taken straight from params, with the password unwrapped to plain
        // text or null.
        return new ICredentialsService.BasicCredential(this.params.user, SecretString.getSecretOrNull(this.params.password));
    }

    /**
     * Per-user bearer tokens apply only when both the mode and the auth type match, for example
     * PER_USER with BEARER.
     */
    public boolean actuallyHasPerUserBearerCredential() {
        return this.credentialsMode == CredentialsMode.PER_USER && this.params.authType == AuthType.BEARER;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Same check for OAuth2: per-user tokens exist only in PER_USER mode with OAUTH2.
        return this.credentialsMode == CredentialsMode.PER_USER && this.params.authType == AuthType.OAUTH2;
    }

    @Override
    public boolean hasRefreshTokenRotation() {
        return this.params.refreshTokenRotation;
    }

    @Override
    public OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);
        String scope = vc.expand(this.params.scope);
        // A blank scope becomes null, so the builder gets no scope rather than an empty string.
        if (StringUtils.isBlank(scope)) scope = null;
        String clientId = vc.expand(this.params.clientId);
        String clientSecret = vc.expand(SecretString.getSecretOrNull(this.params.clientSecret));
        String authorizationEndpoint = vc.expand(this.params.oauthServerMetadata.authorizationEndpoint);
        String tokenEndpoint = vc.expand(this.params.oauthServerMetadata.tokenEndpoint);
        final ClientAuthenticationMethod clientAuthMethod = this.params.oauthAuthMethod.toNimbusType();
        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);
        final boolean useCache = getDkuPropertiesAsParams(authCtx).getBoolParam("dku.connection.oauth.enableCache", true);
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
        return new ICredentialsService.OAuth2Credential(getAccessToken(authCtx, getProxySettings()).getAccessToken());
    }

    @Override
    public ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(CredentialResolutionContext ctx) {
        return new ICredentialsService.OAuth2Credential(getAccessToken(ctx, getProxySettings()).getAccessToken());
    }

    private OAuth2Client.AccessTokenResult getAccessToken(AuthCtx authCtx, ProxySettings proxySettings) {
        // The AuthCtx overload wraps the context with a null secret visibility and delegates to
        // the context overload.
        return getAccessToken(new CredentialResolutionContext(authCtx, null), proxySettings);
    }

    /**
     * Decrypts params in place so the client secret is plain text, then gets tokens. PER_USER
     * exchanges the user's stored refresh token, while GLOBAL uses the client-credentials grant
     * with the cache flag. Checked failures become unchecked CodedRuntimeExceptions.
     */
    private OAuth2Client.AccessTokenResult getAccessToken(CredentialResolutionContext ctx, ProxySettings proxySettings) {
        final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        this.decryptFields(ctx, cryptoService);
        final boolean useCache = getDkuPropertiesAsParams(ctx).getBoolParam("dku.connection.oauth.enableCache", true);
        logger.info("Exchanging user's refresh token for an access token");
        try {
            OAuth2Client oAuth2Client = buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            if (credentialsMode == CredentialsMode.PER_USER) {
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } else {
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            }
        } catch (DKUSecurityException e) {
            // A security failure keeps its own error code.
            throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
        } catch (URISyntaxException | ParseException | IOException e) {
            // URL, parse and I/O failures are all reported as an invalid connection configuration.
            throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
        }
    }

    /**
     * Checks access first, then flattens the resolved credentials into one string. BEARER gives
     * the token, or an empty string when absent. BASIC_AUTH gives "user:password"; for example,
     * user svc with password pw gives "svc:pw". OAUTH2 gives the access token, which may be null.
     */
    public String getAuthToken(AuthCtx authCtx) throws UnauthorizedException{
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to connection " + this.name + " is not authorized.", "connection-access-denied");
        }
        try {
            SerializableRemoteMCPCredentials creds = getFullyResolvedCredentials(new CredentialResolutionContext(authCtx, null), SerializableRemoteMCPCredentials.class);
            switch(creds.authType) {
                case BEARER:
                    String token = SecretString.getSecretOrNull(creds.bearerToken);
                    if (token == null) { token = ""; }
                    return token;
                case BASIC_AUTH:
                    String password = SecretString.getSecretOrNull(creds.password);
                    if (password == null) { password = ""; }
                    return creds.user + ":" + password;
                case OAUTH2: {
                    return SecretString.getSecretOrNull(creds.oauth2AccessToken);
                }
            }
            // Reached only for NONE, which has no case in the switch. The Error is not caught
            // below, so callers must not call this method with NONE, and resolveHttpTarget does
            // not.
            throw new Error("Unreachable");
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new UnauthorizedException("Unable to get credentials", "connection-access-denied", e);
        }
    }

    @Override
    public void discoverOAuthConfig(AuthCtx authCtx) throws URISyntaxException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);
        String serverURL = vc.expand(this.params.serverURL);
        this.params.oauthServerMetadata = OAuth2ConfigDiscovery.discoverConfig(serverURL, getProxySettings());
        if (this.params.oauthServerMetadata.tokenEndpointAuthMethodsSupported != null) {
            if (this.params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_basic")) {
                this.params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_BASIC;
            } else if (this.params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("client_secret_post")) {
                this.params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.CLIENT_SECRET_POST;
            } else if (this.params.oauthServerMetadata.tokenEndpointAuthMethodsSupported.contains("none")) {
                this.params.oauthAuthMethod = OAuth2DCRHelper.AuthMethod.NONE;
            }
        }
        // For example, advertised scopes ["read", "write"] give the scope "read write"; with no
        // advertised scopes, any earlier scope is cleared to null.
        if (this.params.oauthServerMetadata.scopesSupported != null && !this.params.oauthServerMetadata.scopesSupported.isEmpty()) {
            // request all the scopes advertised by the server
            this.params.scope = StringUtils.join(this.params.oauthServerMetadata.scopesSupported, " ");
        } else {
            this.params.scope = null;
        }
    }

    @Override
    public OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String redirectURL) throws DKUSecurityException {
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = variablesService.getForConnectionAndUser(this, authCtx);
        String registrationEndpoint = vc.expand(this.params.oauthServerMetadata.registrationEndpoint);
        logger.info("Using OAuth2 registration endpoint: " + registrationEndpoint);
        String appName = vc.expand(this.params.oauthAppName);
        String logoURL = vc.expand(this.params.oauthLogoURL);
        Set<OAuth2DCRHelper.DCRGrantType> grantTypes = new HashSet<>();
        grantTypes.add(OAuth2DCRHelper.DCRGrantType.REFRESH_TOKEN);
        if (this.credentialsMode == CredentialsMode.GLOBAL) {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.CLIENT_CREDENTIALS);
        } else {
            grantTypes.add(OAuth2DCRHelper.DCRGrantType.AUTHORIZATION_CODE);
        }
        return OAuth2DCRHelper.registerDynamicClient(
            registrationEndpoint,
            appName,
            logoURL,
            this.params.oauthAuthMethod,
            grantTypes,
            redirectURL,
            getProxySettings()
        );
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Delegates to the test service, which receives this connection and can open a
        // RemoteMCPClient and call test.
        return connectionsTestService.testRemoteMCP(authCtx, this);
    }

    /**
     * Same access check as getAuthToken. The returned client has already run the MCP initialize
     * handshake and owns a connection, so the caller must close it.
     */
    public RemoteMCPClient getMCPClient(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        if (!isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Access to connection " + this.name + " is not authorized.", "connection-access-denied");
        }
        return new RemoteMCPClient(authCtx, this, projectKey);
    }

    /**
     * host holds only scheme, host and port; endpoint holds the path plus any query. The
     * customizer is carried along so the transports apply the same proxy and SSL settings as
     * httpClient.
     */
    public record ResolvedHttpTarget(URI serverURI, String host, String endpoint, HttpRequest.Builder requestBuilder, HttpClient httpClient, Consumer<HttpClient.Builder> httpClientCustomizer) {}

    /**
     * Builds everything needed to reach the server, in this order: proxy, authentication header,
     * custom headers, then URL splitting and client settings. Empty or invalid values are rejected
     * with IllegalArgumentException.
     */
    public ResolvedHttpTarget resolveHttpTarget(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();

        // Configure proxy settings
        ProxySettings proxySettings = getProxySettings();
        ProxySelector proxySelector = null;
        if (proxySettings.hasProxy()) {
            // Every request is routed to a single fixed proxy address, whatever the target.
            proxySelector = ProxySelector.of(new InetSocketAddress(proxySettings.host, proxySettings.port));
            if (proxySettings.hasAuthentication()) {
                // Proxy credentials are sent as Base64 of "username:password" on every request
                // built from this builder.
                requestBuilder = requestBuilder.header("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
            }
        }

        // Configure connection authentication
        if (this.params.authType == AuthType.BASIC_AUTH) {
            // getAuthToken returns "user:password" here, which Base64 encoding turns into the
            // standard Basic header value.
            String userPassword = this.getAuthToken(authCtx);
            if (StringUtils.isBlank(userPassword)) {
                throw new IllegalArgumentException("A username and password are required for basic authentication");
            }
            requestBuilder = requestBuilder.header("Authorization", "Basic " + Base64.encode(userPassword));
        } else if (this.params.authType == AuthType.BEARER) {
            String token = this.getAuthToken(authCtx);
            if (StringUtils.isBlank(token)) {
                throw new IllegalArgumentException("A token value is required for bearer token authentication");
            }
            requestBuilder = requestBuilder.header("Authorization", "Bearer " + token);
        } else if (this.params.authType == AuthType.OAUTH2) {
            String token = this.getAuthToken(authCtx);
            if (StringUtils.isBlank(token)) {
                throw new IllegalArgumentException("A token value is required for OAuth 2 authentication");
            }
            requestBuilder = requestBuilder.header("Authorization", "Bearer " + token);
        } else {
            // getAuthToken is skipped for NONE because its switch has no NONE case; decryptFields
            // is called directly instead, before the header values are read below.
            final PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
            this.decryptFields(authCtx, cryptoService);
        }

        // Configure headers
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext vcGlobal = variablesService.getForConnectionAndUser(this, authCtx);
        // Headers use the project-level context when a project key is given, so project variables
        // can fill them. A blank key falls back to the global context, which is also the one used
        // for the server URL.
        VariablesContext vcProject = StringUtils.isBlank(projectKey) ? vcGlobal : variablesService.getForConnectionAndProjectAndUser(this, authCtx, projectKey);
        for (AbstractSQLConnection.CustomDatabaseProperty header : this.params.headers) {
            // Unresolved variables are tolerated and the result is trimmed; an empty name or value
            // after trimming is rejected.
            String headerName = vcProject.expandAllowUnresolved(header.name).trim();
            if (StringUtils.isBlank(headerName)) {
                throw new IllegalArgumentException("HTTP header name can't be empty");
            }
            String headerValue = vcProject.expandAllowUnresolved(header.value).trim();
            if (StringUtils.isBlank(headerValue)) {
                throw new IllegalArgumentException("Value of HTTP header " + headerName + " can't be empty");
            }
            // The name match ignores case, so "authorization" is also dropped whenever an auth
            // type is set. This leaves the header computed above as the only Authorization value.
            if (StringUtils.equalsIgnoreCase(headerName, "Authorization") && this.params.authType != AuthType.NONE) {
                continue;
            }
            requestBuilder.header(headerName, headerValue);
        }

        // Setup URI to server
        String serverURL = vcGlobal.expand(this.params.serverURL);
        if (StringUtils.isBlank(serverURL)) {
            throw new IllegalArgumentException("MCP server URL can't be empty");
        }
        URI serverURI;
        String host;
        String endpoint;
        try {
            serverURI = new URI(serverURL);
            host = new URI(serverURI.getScheme(), null, serverURI.getHost(), serverURI.getPort(), null, null, null).toString();
            endpoint = serverURI.getPath();
            // A URL with no path targets the server root, "/".
            if (StringUtils.isBlank(endpoint)) {
                endpoint = "/";
            }
            if (!StringUtils.isBlank(serverURI.getQuery())) {
                endpoint += "?" + serverURI.getQuery();
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid MCP server URL: " + serverURL, e);
        }
        Consumer<HttpClient.Builder> httpClientCustomizer = getHttpClientCustomizer(proxySelector, this.params.trustAnySSLCertificate);
        // Redirects are followed except from HTTPS to HTTP, and the shared customizer adds proxy
        // and SSL settings.
        HttpClient.Builder httpClientBuilder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        httpClientCustomizer.accept(httpClientBuilder);

        return new ResolvedHttpTarget(serverURI, host, endpoint, requestBuilder, httpClientBuilder.build(), httpClientCustomizer);
    }

    /**
     * The returned consumer applies the proxy only when one was configured. It builds a fresh
     * trust-any SSL context on each use when the flag is set.
     */
    private static Consumer<HttpClient.Builder> getHttpClientCustomizer(ProxySelector proxySelector, boolean trustAnySSLCertificate) {
        return clientBuilder -> {
            if (proxySelector != null) {
                clientBuilder.proxy(proxySelector);
            }
            if (trustAnySSLCertificate) {
                clientBuilder.sslContext(buildTrustAnyCertificateSSLContext());
            }
        };
    }

    /**
     * Creates a TLS context whose trust manager has empty check methods, so every client and
     * server chain is accepted, and whose getAcceptedIssuers returns null. Setup failures are
     * rethrown unchecked.
     */
    private static SSLContext buildTrustAnyCertificateSSLContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager [] {new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override
                public X509Certificate[] getAcceptedIssuers() {return null;}
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
            }}, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("Couldn't initialize SSL context", e);
        }
    }

    /**
     * Wraps a synchronous MCP client. The constructor connects and initializes it, the methods
     * below use that session, and close releases it.
     */
    public static class RemoteMCPClient implements AutoCloseable {
        private final McpSyncClient mcpClient;

        public RemoteMCPClient(AuthCtx authCtx, RemoteMCPConnection connection, @Nullable String projectKey) throws Exception {
            ResolvedHttpTarget target = connection.resolveHttpTarget(authCtx, projectKey);

            // Configure MCP transport
            McpClientTransport transport;
            // Streamable HTTP is the default transport. The legacy SSE transport is used only when
            // useSSETransport is set, with the endpoint serving as the SSE endpoint.
            if (!connection.params.useSSETransport) {
                HttpClientStreamableHttpTransport.Builder transportBuilder = HttpClientStreamableHttpTransport.builder(target.host())
                    .endpoint(target.endpoint())
                    .requestBuilder(target.requestBuilder());
                transportBuilder.customizeClient(target.httpClientCustomizer());
                transport = transportBuilder.build();
            } else {
                HttpClientSseClientTransport.Builder transportBuilder = HttpClientSseClientTransport.builder(target.host())
                    .sseEndpoint(target.endpoint())
                    .requestBuilder(target.requestBuilder());
                transportBuilder.customizeClient(target.httpClientCustomizer());
                transport = transportBuilder.build();
            }

            // Configure MCP client, a timeout of 0 means one week
            Duration initTimeout;
            // For example, 60 becomes 60 seconds, while 0 becomes seven days.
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
            this.mcpClient = McpClient.sync(transport)
                .initializationTimeout(initTimeout)
                .requestTimeout(requestTimeout)
                .build();
            logger.debug("Initializing MCP client for server " + target.host() + target.endpoint());
            try {
                // On failure the client is closed first. The error is then rethrown or translated
                // according to its cause, with any close failure attached as a suppressed
                // exception.
                this.mcpClient.initialize();
            } catch (Exception e) {
                Exception closeException = closeAfterFailedInitialization();
                // A timeout cause points the user to the initialization timeout setting.
                if (e.getCause() instanceof TimeoutException timeoutException) {
                    throw withSuppressedCloseException(new Exception("Client initialization timed out, consider raising 'Server initialization timeout' in the remote MCP connection settings", timeoutException), closeException);
                } else if (e.getCause() instanceof ConnectException connectException) {
                    if (connectException.getCause() instanceof UnresolvedAddressException unresolvedAddressException) {
                        throw withSuppressedCloseException(new IllegalArgumentException("Failed to resolve server URL '" + target.serverURI() + "', check 'Server URL' in the remote MCP connection settings", unresolvedAddressException), closeException);
                    } else if (connectException.getCause() instanceof ClosedChannelException closedChannelException) {
                        throw withSuppressedCloseException(new IllegalArgumentException("Failed to connect to '" + target.serverURI() + "', check 'Server URL' in the remote MCP connection settings", closedChannelException), closeException);
                    }
                } else if (e.getCause() instanceof RuntimeException runtimeException) {
                    String errorMessage = StringUtils.defaultString(runtimeException.getMessage());
                    if (errorMessage.startsWith("Failed to send message: DummyEvent")) {
                        // The hint about the legacy SSE transport is added only when the
                        // streamable transport was used.
                        throw withSuppressedCloseException(new IllegalArgumentException("Failed to send MCP message to '" + target.serverURI() + "', make sure it is an MCP server" + (connection.params.useSSETransport ? "" : ", also check if it requires the legacy SSE transport"), runtimeException), closeException);
                    } else if (errorMessage.startsWith("Failed to send message: AggregateResponseEvent")) {
                        // extract the JSON payload that follows "data=" in the error message
                        int dataIndex = errorMessage.indexOf("data=");
                        // The text from the first "{" after "data=" to the last "}" is kept, both
                        // inclusive; for example, "... data={"error":"x"}" yields {"error":"x"}.
                        // If "data=" is absent, indexOf(-1) searches from the start. Without a
                        // valid brace pair, control reaches the generic rethrow.
                        int startIndex = errorMessage.indexOf("{", dataIndex);
                        int endIndex = errorMessage.lastIndexOf("}");
                        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                            String jsonPayload = errorMessage.substring(startIndex, endIndex + 1);
                            throw withSuppressedCloseException(new IllegalArgumentException("Failed to send MCP message, this can be caused by invalid credentials, error was: " + jsonPayload, runtimeException), closeException);
                        }
                    } else if (StringUtils.equals(errorMessage, "Authorization error when sending message")) {
                        // The message must match exactly, not just by prefix.
                        throw withSuppressedCloseException(new IllegalArgumentException("Failed to send MCP message, this can be caused by invalid credentials, error was: " + errorMessage, runtimeException), closeException);
                    }
                }
                // Any other failure is rethrown unchanged apart from the suppressed close failure.
                throw withSuppressedCloseException(e, closeException);
            }
        }

        /**
         * Returns the close failure, after logging it, so callers can attach it to the
         * initialization error; returns null when closing succeeds.
         */
        private Exception closeAfterFailedInitialization() {
            try {
                this.mcpClient.close();
            } catch (Exception closeException) {
                logger.warn("Failed to close MCP client after initialization failure", closeException);
                return closeException;
            }
            return null;
        }

        /**
         * Attaches the close failure only when one occurred, and returns the same exception so the
         * caller can throw it in one expression.
         */
        private static <T extends Exception> T withSuppressedCloseException(T initializationException, Exception closeException) {
            if (closeException != null) {
                initializationException.addSuppressed(closeException);
            }
            return initializationException;
        }

        /**
         * Reads the result stored by the constructor's initialize call; a blank server name counts
         * as failure. On success it logs the name, version and protocol.
         */
        public void test() throws Exception {
            McpSchema.InitializeResult status = this.mcpClient.getCurrentInitializationResult();
            if (StringUtils.isBlank(status.serverInfo().name())) {
                throw new IllegalArgumentException("Server name not found");
            }
            logger.debug("Successfully reached remote MCP server " + status.serverInfo().name() + " (version " + status.serverInfo().version() + ") using protocol version " + status.protocolVersion());
        }

        public McpSchema.ListToolsResult listTools() {
            // Sent over the already-initialized session using the request timeout configured in
            // the constructor.
            return this.mcpClient.listTools();
        }

        /**
         * Parses the tool input JSON into a map and calls the named subtool. With
         * LAZILY_PARSED_NUMBER, numbers keep their original text instead of becoming Double, so 3
         * is not turned into 3.0. A null or empty input parses to null arguments.
         */
        public McpSchema.CallToolResult callTool(AgentToolRunner.AgentToolInput input) throws Exception {
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> json = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create().fromJson(input.input, mapType);
            McpSchema.CallToolRequest callToolRequest = McpSchema.CallToolRequest.builder().name(input.subtoolName).arguments(json).build();
            try {
                return this.mcpClient.callTool(callToolRequest);
            } catch (Exception e) {
                // Only a timeout cause is rewrapped, with a hint at the tool call timeout; every
                // other error is rethrown as is.
                if (e.getCause() instanceof TimeoutException timeoutException) {
                    throw new Exception("Tool call timed out, consider raising 'Tool call timeout' in the remote MCP connection settings", timeoutException);
                }
                throw e;
            }
        }

        @Override
        public void close() throws Exception {
            this.mcpClient.close();
        }
    }

    /**
     * Shared by the connection and the nested client class, which is static and cannot reach an
     * instance logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.remotemcp");
}
