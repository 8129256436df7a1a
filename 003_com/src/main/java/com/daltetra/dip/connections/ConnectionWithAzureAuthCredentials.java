/*
 * Resolves Azure credentials for a connection in one of three modes: a storage shared key, an
 * OAuth2 app (client credentials grant, or a per-user refresh token), or environment credentials
 * from the Azure identity library. An implementing connection supplies unresolved params.
 * getFullyResolvedAzureAuthCredentials turns them into a SerializableAzureAuthCredentials holding
 * a key or a fresh access token, which then becomes blob connection settings or an Azure SDK
 * TokenCredential. The TokenCredential classes hand tokens to the SDK lazily through Mono. The
 * forwarding ones refresh a token once less than ten minutes of validity remain, either by
 * re-resolving the connection or by fetching from a remote provider. Several default methods cast
 * this to DSSConnection, so implementers must be that class or a ClassCastException follows.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.datasets.fs.AzureBlobModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.okhttp3.Credentials;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpMethod;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpRequest;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpResponse;
import com.daltetra.dss.shadelibazure.com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.core.util.Context;
import com.daltetra.dss.shadelibazure.com.azure.identity.DefaultAzureCredential;
import com.daltetra.dss.shadelibazure.com.azure.identity.DefaultAzureCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.storage.common.StorageSharedKeyCredential;
import com.daltetra.dss.shadelibazure.okhttp3.Authenticator;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibazure.reactor.core.publisher.Mono;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;

public interface ConnectionWithAzureAuthCredentials extends ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {
    /**
     * Refresh margin in milliseconds: 10 * 60 * 1000 = 600000, ten minutes; a token with less
     * remaining life than this is renewed before use.
     */
    long TOKEN_MIN_VALIDITY = 10 * 60 * 1000;
    /**
     * Template for the default authorize and token endpoints; StrSubstitutor fills ${tenantId} and
     * callers append "authorize" or "token" to the result.
     */
    String BASE_OAUTH2_ENDPOINT = "https://login.microsoftonline.com/${tenantId}/oauth2/v2.0/";
    /**
     * Environment variable read by getDefaultAzureCredential; it may hold either a managed
     * identity client id or a full managed identity resource id.
     */
    String DKU_AZURE_CLIENT_ID_ENV_KEY = "DKU_AZURE_CLIENT_ID";

    /**
     * Plain holder for resolved credentials, passed between processes by class (remote fetch and
     * fs-like resolution). Which fields are set depends on authType: KEY fills only key;
     * OAUTH2_APP fills the app, endpoint and token fields; ENVIRONMENT carries only the token and
     * its expiry.
     */
    class SerializableAzureAuthCredentials {
        public AuthType authType;
        public String key;
        public String tenantId;

        public String oauth2AppId;
        public String oauth2AppSecret;
        public String oauth2AuthEndpoint;
        public String oauth2TokenEndpoint;
        public String oauth2RefreshToken;
        public String oauth2AccessToken;
        /**
         * Expiry as epoch milliseconds, turned back into a UTC OffsetDateTime whenever an
         * AccessToken is rebuilt.
         */
        public long oauth2AccessTokenExpiresOn;

        /**
         * Wraps a token obtained from environment credentials so it can be returned as this
         * holder; only authType, the token string and its expiry (converted to epoch millis) are
         * filled.
         */
        public static SerializableAzureAuthCredentials fromEnvironmentToken(AccessToken accessToken) {
            SerializableAzureAuthCredentials creds = new SerializableAzureAuthCredentials();
            creds.authType = AuthType.ENVIRONMENT;
            creds.oauth2AccessToken = accessToken.getToken();
            creds.oauth2AccessTokenExpiresOn = accessToken.getExpiresAt().toInstant().toEpochMilli();
            return creds;
        }

        /**
         * Builds blob service settings for the account. The URL is the account name, then
         * ".blob.", then the suffix, under https with a trailing slash. KEY uses a shared-key
         * credential; OAUTH2_APP wraps the already-resolved token in a non-refreshing
         * FixedOAuth2TokenCredential. ENVIRONMENT and any other type reach the default branch and
         * throw NotImplementedException.
         */
        public AzureBlobModel.ConnectionSettings getConnectionSettings(String storageAccount, String endPointSuffix, ProxySettings proxy) throws InvalidKeyException {
            String url = String.format("https://%s.blob.%s/", storageAccount, endPointSuffix);
            switch (authType){
                case KEY:
                    return new AzureBlobModel.ConnectionSettings(url, proxy,
                            new StorageSharedKeyCredential(storageAccount, key));
                case OAUTH2_APP:
                    return new AzureBlobModel.ConnectionSettings(url, proxy,
                            new FixedOAuth2TokenCredential(oauth2AccessToken, oauth2AccessTokenExpiresOn));
                default:
                    throw new NotImplementedException("Cannot handle auth type " + authType);
            }
        }

        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            return new ICredentialsService.OAuth2Credential(oauth2AccessToken);
        }

        /**
         * Chooses a refreshable SDK credential. OAUTH2_APP re-resolves the connection when its
         * token nears expiry. ENVIRONMENT builds a DefaultAzureCredential in this process when no
         * remote provider is configured for the connection; otherwise it forwards token requests
         * to that provider. KEY cannot yield a TokenCredential and throws.
         */
        public TokenCredential toTokenCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException {
            switch (authType){
                case KEY:
                    throw new NotImplementedException("Can't use SHARED_KEY mode to get a generic Azure SDK TokenCredential");
                case OAUTH2_APP:
                    return new ForwardingAzureOAuth2TokenCredential(oauth2AccessToken, oauth2AccessTokenExpiresOn, ctx, conn);
                case ENVIRONMENT:
                    MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                    if(rmiTo == null) {
                        try {
                            return getDefaultAzureCredential(conn.getProxySettings());
                        } catch (ServerAuthenticationFailure e) {
                            // ServerAuthenticationFailure is rewrapped so callers only need to
                            // handle IOException.
                            throw new IOException("Unable to get access token", e);
                        }
                    } else {
                        return new ForwardingAzureEnvironmentTokenCredential(ctx, conn);
                    }
                default:
                    throw new NotImplementedException("Unknown auth type " + authType);
            }
        }
    }

    /**
     * {@link TokenCredential} implementation forwarding requests for new access tokens from the frontend to OAuth2 endpoints
     */
    class ForwardingAzureOAuth2TokenCredential implements TokenCredential {

        /**
         * Mutable: replaced in place by a successful refresh, so later getToken calls reuse the
         * newer token and expiry.
         */
        private String accessToken;
        private long expiresOn;

        private final ConnectionWithBasicCredential.CredentialResolutionContext ctx;
        private final DSSConnection conn;

        public ForwardingAzureOAuth2TokenCredential(String accessToken, long expiresOn, ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) {
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
            this.ctx = ctx;
            this.conn = conn;
        }

        /**
         * Refreshes when expiresOn minus now is under TOKEN_MIN_VALIDITY. For example, a token
         * expiring in 5 minutes gives 300000 < 600000, so a refresh is attempted; one expiring in
         * 20 minutes is returned as is. A refresh that fails only logs, so the current token, even
         * an expired one, is still returned.
         */
        private AccessToken getTokenRefreshIfNeeded() {
            if (expiresOn - new Date().getTime() < TOKEN_MIN_VALIDITY) {
                try {
                    // The context is copied with the token cache disabled so the resolution
                    // fetches a new token rather than returning the cached one that is about to
                    // expire.
                    SerializableAzureAuthCredentials refreshed = conn.getFullyResolvedCredentials_fsLike(
                        new ConnectionWithBasicCredential.CredentialResolutionContext(ctx).withUseTokenCache(false),
                        SerializableAzureAuthCredentials.class);
                    this.accessToken = refreshed.oauth2AccessToken;
                    this.expiresOn = refreshed.oauth2AccessTokenExpiresOn;
                } catch (DKUSecurityException | IOException e) {
                    logger.warn("Unable to refresh access token, keeping current one", e);
                }
            }
            return new AccessToken(accessToken, new Date(expiresOn).toInstant().atOffset(ZoneOffset.UTC));
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            // fromSupplier defers the work until the SDK subscribes, so the expiry check and any
            // refresh run on each subscription, not when getToken is called.
            return Mono.fromSupplier(() ->
                getTokenRefreshIfNeeded()
            );
        }
    }

    /**
     * {@link TokenCredential} implementation returning a non changing access token and associated expires date.
     */
    class FixedOAuth2TokenCredential implements TokenCredential {

        /**
         * Set only by the constructor; this credential never refreshes, so after expiresOn the SDK
         * keeps receiving the stale token.
         */
        private String accessToken;
        private long expiresOn;

        public FixedOAuth2TokenCredential(String accessToken, long expiresOn) {
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
        }

        /**
         * Private overload with no arguments, used as the supplier of the public getToken;
         * converts the epoch-millis expiry to UTC.
         */
        private AccessToken getToken() {
            return new AccessToken(accessToken, new Date(expiresOn).toInstant().atOffset(ZoneOffset.UTC));
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            return Mono.fromSupplier(this::getToken);
        }
    }

    /**
     * {@link TokenCredential} implementation forwarding requests for new {@link DefaultAzureCredential} access tokens from the frontend to OAuth2 endpoints
     */
    class ForwardingAzureEnvironmentTokenCredential implements TokenCredential {

        /**
         * Starts null, so the first getToken always fetches a token from the remote provider;
         * afterwards holds the last successful result.
         */
        private AccessToken accessToken;

        private final ConnectionWithBasicCredential.CredentialResolutionContext ctx;
        private final DSSConnection conn;

        public ForwardingAzureEnvironmentTokenCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) {
            this.ctx = ctx;
            this.conn = conn;
        }

        /**
         * Refreshes when no token is held or when fewer than TOKEN_MIN_VALIDITY milliseconds
         * remain before getExpiresAt. The SDK's claims, scopes (as JSON) and tenant id are
         * forwarded with the connection name, so the remote side can request a matching token.
         */
        private AccessToken getTokenRefreshIfNeeded(TokenRequestContext tokenRequestContext) {
            if (accessToken == null
                    || ChronoUnit.MILLIS.between(OffsetDateTime.now(), accessToken.getExpiresAt()) < TOKEN_MIN_VALIDITY) {
                try {
                    MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                    // This class is only built by toTokenCredential when a provider exists; if the
                    // configuration has since changed, the IllegalStateException is not an
                    // IOException and escapes the catch below.
                    if (rmiTo == null) {
                        throw new IllegalStateException("Should be fetching credentials from a remote location");
                    }

                    CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);

                    String[] requestCtxParam = {
                            "claims", tokenRequestContext.getClaims(),
                            "scopes", JSON.json(tokenRequestContext.getScopes()),
                            "tenantId", tokenRequestContext.getTenantId(),
                    };

                    SerializableAzureAuthCredentials refreshed = CredentialsRemoteFetchConfigurationProvider.getFromRemote(
                            fetchInfo,
                            "/connections/refresh-azure-default-credential-access-token",
                            SerializableAzureAuthCredentials.class,
                            requestCtxParam,
                            "name", conn.name
                            );
                    this.accessToken = new AccessToken(refreshed.oauth2AccessToken, new Date(refreshed.oauth2AccessTokenExpiresOn).toInstant().atOffset(ZoneOffset.UTC));
                } catch (IOException e) {
                    // With no previous token there is nothing to fall back on, so the failure is
                    // raised unchecked (the supplier cannot throw IOException); with an earlier
                    // token the failure is only logged.
                    if (accessToken == null) {
                        throw new UncheckedIOException("Unable to get access token", e);
                    }
                    logger.warn("Unable to refresh access token, keeping current one", e);
                }
            }
            return accessToken;
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            return Mono.fromSupplier(() ->
                    getTokenRefreshIfNeeded(tokenRequestContext)
            );
        }
    }

    /**
     * KEY is a storage shared key, OAUTH2_APP an Azure AD app, ENVIRONMENT whatever
     * DefaultAzureCredential finds in the runtime environment or a remote provider.
     */
    enum AuthType {
        KEY, OAUTH2_APP, ENVIRONMENT
    }

    /**
     * Raw connection settings before any token is obtained; the endpoint getters may return empty
     * values, in which case callers derive endpoints from the tenant id.
     */
    interface IAzureAuthParams {

        AuthType getAuthType();
        String getKey();

        String getOauth2TenantId();
        String getOauth2AppId();
        String getOauth2AppSecret();
        String getOauth2AuthorizationEndpoint();
        String getOauth2TokenEndpoint();

        boolean getRefreshTokenRotation();
    }

    /**
     * Must not return null: every default method below calls getters on it without a check.
     */
    @Nonnull
    IAzureAuthParams getAzureAuth2NonResolvedParams();

    ProxySettings getProxySettingsFromConnection();

    Params getDkuPropertiesAsParams();

    String getDefaultAuthScope();

    String getDefaultAuthUserImpersonationScope();

    /**
     * Resolves stored params into usable credentials. KEY copies the key. OAUTH2_APP fills the
     * endpoints, defaulting blank ones from the tenant template, then obtains an access token. The
     * refresh token is kept only in per-user mode. ENVIRONMENT matches no case and returns a
     * holder with only authType set.
     */
    default SerializableAzureAuthCredentials getFullyResolvedAzureAuthCredentials(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws DKUSecurityException, IOException, SQLException {
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        SerializableAzureAuthCredentials creds = new SerializableAzureAuthCredentials();
        creds.authType = params.getAuthType();
        switch (creds.authType) {
            case KEY:
                creds.key = params.getKey();
                break;
            case OAUTH2_APP:
                creds.oauth2AppId = params.getOauth2AppId();
                creds.oauth2AppSecret = params.getOauth2AppSecret();
                StrSubstitutor subst = new StrSubstitutor(ImmutableMap.of("tenantId", params.getOauth2TenantId()));
                creds.oauth2TokenEndpoint = StringUtils.defaultIfBlank(params.getOauth2TokenEndpoint(), subst.replace(BASE_OAUTH2_ENDPOINT) + "token");
                creds.oauth2AuthEndpoint = StringUtils.defaultIfBlank(params.getOauth2AuthorizationEndpoint(), subst.replace(BASE_OAUTH2_ENDPOINT) + "authorize");
                // ctx.useTokenCache decides whether a cached token may be returned;
                // toTokenCredential's refresher passes false here to force a new token.
                OAuth2Client.AccessTokenResult accessTokenResult = getAzureAccessToken(ctx.authCtx, getProxySettingsFromConnection(), ctx.useTokenCache);
                if (((DSSConnection) this).credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = accessTokenResult.getRefreshToken();
                }
                creds.oauth2AccessToken = accessTokenResult.getAccessToken();
                creds.oauth2AccessTokenExpiresOn = accessTokenResult.getExpiresOn().getTime();
                // The dku property force.token.duration.ms overrides the reported expiry with now
                // plus the given milliseconds. For example, "600000" makes the token expire ten
                // minutes from now. A value that is not a long is logged and ignored, keeping the
                // server-given expiry; if the property repeats, the last parseable value wins.
                for (AbstractSQLConnection.CustomDatabaseProperty prop : ((DSSConnection) this).getDkuProperties()) {
                    if ("force.token.duration.ms".equals(prop.name)) {
                        try {
                            long d = Long.parseLong(prop.value);
                            logger.info("Override token duration to " + d);
                            creds.oauth2AccessTokenExpiresOn = System.currentTimeMillis() + d;
                        } catch (Exception e) {
                            logger.warn("Unable to apply property " + prop.name, e);
                        }
                    }
                }
                break;
        }
        return creds;
    }

    @Override
    default boolean actuallyHasPerUserOAuth2Credential() {
        // True only when both hold: per-user mode and an OAUTH2_APP auth type. A per-user KEY or
        // ENVIRONMENT connection has no per-user OAuth2 credential.
        return ((DSSConnection) this).credentialsMode == DSSConnection.CredentialsMode.PER_USER && getAzureAuth2NonResolvedParams().getAuthType() == AuthType.OAUTH2_APP;
    }

    @Override
    default boolean hasRefreshTokenRotation() {
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        return params.getRefreshTokenRotation();
    }

    /**
     * Picks the user impersonation scope from the dku property
     * dku.endpoint.oauth_user_impersonation_scope, falling back to the connection's default, then
     * delegates to the three-argument builder.
     */
    default OAuth2Client buildOAuth2Client(ProxySettings proxySettings, boolean useCachedAccessToken) throws DKUSecurityException {
        final Params dkuProperties = getDkuPropertiesAsParams();
        String scope = dkuProperties.getParam("dku.endpoint.oauth_user_impersonation_scope", getDefaultAuthUserImpersonationScope());
        return buildOAuth2Client(proxySettings, useCachedAccessToken, scope);
    }

    /**
     * Builds a PKCE-enabled client for the configured app. Endpoints default to the tenant
     * template plus "authorize" or "token" when empty. The access-token cache is used only if the
     * dku property dku.connection.oauth.enableCache (default true) and the caller's flag are both
     * true; either being false disables it.
     */
    default OAuth2Client buildOAuth2Client(ProxySettings proxySettings, boolean useCachedAccessToken, String scope) throws DKUSecurityException {
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();

        StrSubstitutor subst = new StrSubstitutor(ImmutableMap.of("tenantId", params.getOauth2TenantId()));
        String baseOAuth2Endpoint = subst.replace(ConnectionWithAzureAuthCredentials.BASE_OAUTH2_ENDPOINT);
        String authorizationEndpoint;
        if (StringUtils.isEmpty(params.getOauth2AuthorizationEndpoint())) {
            authorizationEndpoint = baseOAuth2Endpoint + "authorize";
        } else {
            authorizationEndpoint = params.getOauth2AuthorizationEndpoint();
        }
        String tokenEndpoint;
        if (StringUtils.isEmpty(params.getOauth2TokenEndpoint())) {
            tokenEndpoint = baseOAuth2Endpoint + "token";
        } else {
            tokenEndpoint = params.getOauth2TokenEndpoint();
        }
        logger.info("Using OAuth2 authorize endpoint: " + authorizationEndpoint);
        logger.info("Using OAuth2 token endpoint: " + tokenEndpoint);
        final Params dkuProperties = getDkuPropertiesAsParams();
        boolean useCache = dkuProperties.getBoolParam("dku.connection.oauth.enableCache", true);
        OAuth2Client.Builder builder = new OAuth2Client.Builder()
            .authorizationEndpoint(authorizationEndpoint)
            .tokenEndpoint(tokenEndpoint)
            .clientId(params.getOauth2AppId())
            .scope(scope)
            .usePkce(true)
            .proxy(proxySettings)
            .useAccessTokenCache(useCache && useCachedAccessToken);
        // NOTE a PKCE enabled app should not need a client secret, but one is still sent when configured
        if (StringUtils.isNotEmpty(params.getOauth2AppSecret())) {
            builder.clientSecret(params.getOauth2AppSecret());
        }
        return builder.build();
    }

    @Override
    default OAuth2Client buildOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        return buildOAuth2Client(proxySettings, true);
    }

    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        return new ICredentialsService.OAuth2Credential(
            getAzureAccessToken(authCtx, getProxySettingsFromConnection(), true).getAccessToken()
        );
    }

    /**
     * Returns a token result by one of two routes. In per-user mode the user's stored refresh
     * token is exchanged through an impersonation-scoped client. Otherwise a client credentials
     * grant runs with the scope from dku.endpoint.oauth_scope or the connection default. Every
     * failure surfaces as CodedRuntimeException: a DKUSecurityException keeps its own code, and
     * everything else is reported as an invalid Azure configuration.
     */
    default OAuth2Client.AccessTokenResult getAzureAccessToken(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken) {
        // in PKCE mode, client secret is not needed but we still use it when available (with Azure apparently)
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        if (((DSSConnection) this).credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            logger.info("Exchanging user's refresh token for an access token");
            try {
                OAuth2Client oAuth2Client = buildOAuth2Client(proxySettings, useCachedAccessToken);
                return getAccessTokenFromRefreshTokenAndUpdateIfNeeded(authCtx, oAuth2Client, false);
            } catch (DKUSecurityException e) {
                throw new CodedRuntimeException(e.getCode(), "Failed to get OAuth2 access token", e);
            } catch (URISyntaxException | ParseException | IOException e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
            }
        } else {
            String scope = getDkuPropertiesAsParams().getParam("dku.endpoint.oauth_scope", getDefaultAuthScope());
            boolean useCache = getDkuPropertiesAsParams().getBoolParam("dku.connection.oauth.enableCache", true);
            try {
                StrSubstitutor subst = new StrSubstitutor(ImmutableMap.of("tenantId", params.getOauth2TenantId()));
                URI tokenEndpoint = new URI(StringUtils.defaultIfBlank(params.getOauth2TokenEndpoint(), subst.replace(BASE_OAUTH2_ENDPOINT) + "token"));
                logger.info("Get access token from: " + tokenEndpoint);

                // The grant's cache flag mirrors the client builder's rule: both the enableCache
                // property and the caller's flag must be true.
                return buildOAuth2Client(proxySettings, useCachedAccessToken, scope).acquireAccessTokenResultWithClientCredentialsGrant(useCache && useCachedAccessToken);
            } catch (Exception e) {
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get access token", e);
            }
        }
    }


    /**
     * Builds a DefaultAzureCredential whose HTTP traffic follows the given proxy. If
     * DKU_AZURE_CLIENT_ID is blank, the builder keeps its defaults. A plain client id is passed
     * straight to managedIdentityClientId. A value containing the managed identity resource path
     * is first resolved to a client id by querying the instance metadata service (IMDS) with that
     * id URL-encoded.
     */
    public static DefaultAzureCredential getDefaultAzureCredential(ProxySettings proxySettings) throws ServerAuthenticationFailure {
        String azureClientId = System.getenv(DKU_AZURE_CLIENT_ID_ENV_KEY);
        boolean trustAllCerts = false;
        HttpClient azureCredentialsHttpClient = getAzureCredentialsHttpClient(proxySettings, trustAllCerts);
        DefaultAzureCredentialBuilder credentialBuilder = new DefaultAzureCredentialBuilder()
                .httpClient(azureCredentialsHttpClient);
        if (StringUtils.isNotBlank(azureClientId)) {
            if(azureClientId.contains("providers/Microsoft.ManagedIdentity")) {
                logger.info("Managed identity passed as a resource id, calling IMDS ourselves to check if we can get the token and client id");
                try {
                    String url = "http://169.254.169.254/metadata/identity/oauth2/token?api-version=2018-02-01&resource=https%3A%2F%2Fmanagement.azure.com%2F&msi_res_id=" + URLEncoder.encode(azureClientId, StandardCharsets.UTF_8.toString());
                    HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                    request.getHeaders().add("Metadata", "true");
                    HttpResponse response = azureCredentialsHttpClient.sendSync(request, Context.NONE);
                    // The response body is read synchronously and parsed as JSON; only a client_id
                    // member is used. If it is absent, a warning is logged and no managed identity
                    // client id is set.
                    String token = response.getBodyAsString().block();
                    JsonObject tokenObj = JSON.parse(token, JsonObject.class);
                    if(tokenObj.has("client_id")) {
                        azureClientId = tokenObj.get("client_id").getAsString();
                        logger.info("Retrieved clientId " + azureClientId);
                        credentialBuilder.managedIdentityClientId(azureClientId);
                    } else {
                        logger.warn("Unable to get the clientId");
                    }
                } catch (Exception e) {
                    logger.warn("Unable to check the managed identity, continue without");
                }
            } else {
                logger.info("Use SDK with clientId " + azureClientId);
                credentialBuilder.managedIdentityClientId(azureClientId);
            }
        }
        return credentialBuilder.build();
    }

    /**
     * Wraps an OkHttp client in the Azure SDK HTTP client type. Proxy settings are applied only
     * when hasProxy() is true, and the proxy parameter must be non-null. Setup errors from the SSL
     * APIs are rethrown as ServerAuthenticationFailure.
     */
    static HttpClient getAzureCredentialsHttpClient(@Nonnull ProxySettings proxySettings, boolean trustAllCerts) throws ServerAuthenticationFailure {
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            if (proxySettings.hasProxy()) {
                logger.info("Use proxy for azure env credentials");
                applyProxySettingsToOkHttpClient(proxySettings, trustAllCerts, clientBuilder);
            }
            return new OkHttpAsyncHttpClientBuilder(clientBuilder.build()).build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure HTTP Client", e);
        }
    }

    /**
     * Routes the client through an HTTP proxy at the configured host and port. When the proxy
     * requires authentication, it answers proxy challenges with Basic credentials.
     */
    static private void applyProxySettingsToOkHttpClient(ProxySettings proxySettings, boolean trustAllCerts, OkHttpClient.Builder clientBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        InetSocketAddress proxyInetAddress = new InetSocketAddress(proxySettings.host, proxySettings.port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
        clientBuilder.proxy(proxy);
        if(proxySettings.hasAuthentication()) {
            // OkHttp calls this on a proxy authentication challenge. Returning a request retries
            // with the Proxy-Authorization header. Returning null stops retrying, so a rejected
            // username and password are sent only once instead of looping.
            Authenticator proxyAuthenticator = (route, response) -> {
                String credential = Credentials.basic(proxySettings.username, proxySettings.password);
                // give up if credentials were already sent and rejected
                if(response.request().header("Proxy-Authorization") == null) {
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                }
                return null;
            };
            clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
        if(trustAllCerts) {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null,
                    new TrustManager[]{ProxyUtils.TRUST_ALL_CERTS},
                    new SecureRandom());
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)ProxyUtils.TRUST_ALL_CERTS);
        }
    }

    /**
     * Interface fields are implicitly public static final, so this single "dku.azure" logger is
     * shared by the default methods and all the nested classes above.
     */
    DKULogger logger = DKULogger.getLogger("dku.azure");
}
