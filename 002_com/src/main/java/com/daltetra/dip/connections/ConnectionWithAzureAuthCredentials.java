/*
 * Resolves and applies Azure credentials for a connection by shared key, SAS token, OAuth2 app, or
 * the host environment. getFullyResolvedAzureAuthCredentials reads the unresolved params and fills
 * a SerializableAzureAuthCredentials. getConnectionSettings and toTokenCredential then turn that
 * object into Azure SDK credentials. OAuth2 tokens come from buildOAuth2ClientForTokenRequest
 * through buildOAuth2Client into acquireAzureAccessToken, using either a stored refresh token
 * (per-user) or the client-credentials grant. The two forwarding TokenCredential classes hold a
 * token and fetch a new one lazily once less than TOKEN_MIN_VALIDITY remains. Several default
 * methods cast this to DSSConnection, so implementers must also extend that class.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.azureauth.AzureOAuth2AppParams;
import com.daltetra.dip.connections.azureauth.AzureOAuth2AppResolvedParams;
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
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AzureSasCredential;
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
import com.daltetra.dss.shadelibazure.okhttp3.Credentials;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibazure.reactor.core.publisher.Mono;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A connection that has auth credentials for azure backends
 * The methods {@link #getFullyResolvedAzureAuthCredentials(ConnectionWithBasicCredential.CredentialResolutionContext)}
 * and {@link #getResolvedOAuth2Credential(AuthCtx)} expose the same credentials to different back ends
 */
public interface ConnectionWithAzureAuthCredentials
        extends ConnectionWithEncryptedFields, ConnectionWithPerUserOAuth2Credentials {

    /**
     * Chooses which fields of SerializableAzureAuthCredentials are filled and which SDK credential
     * gets built from them.
     */
    enum AuthType {
        KEY, OAUTH2_APP, ENVIRONMENT, SAS
    }

    /**
     * Environment variable read by getDefaultAzureCredential; it holds either a plain managed
     * identity client id or a managed identity resource id.
     */
    String DKU_AZURE_CLIENT_ID_ENV_KEY = "DKU_AZURE_CLIENT_ID";

    /**
     * Tokens with less than this much lifetime left are refreshed before use; a token expiring in
     * 9 minutes (540000 ms) is below 600000 and gets refreshed.
     */
    static final long TOKEN_MIN_VALIDITY = 600000; // 10 minutes in ms.

    /**
     * Starts from an already acquired OAuth2 access token and, when it nears expiry, re-resolves
     * the connection's credentials to obtain a new one for the Azure SDK.
     */
    class ForwardingAzureOAuth2TokenCredential implements TokenCredential {
        /**
         * Both token fields are replaced together after each successful refresh; expiresOn is in
         * epoch milliseconds.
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

        private AccessToken getTokenRefreshIfNeeded() {
            // Expiry 300000 ms away gives 300000 < 600000, so it refreshes; an already expired
            // token gives a negative difference and also refreshes.
            if (expiresOn - new Date().getTime() < TOKEN_MIN_VALIDITY) {
                try {
                    // Builds a new context from this.ctx with the token cache turned off, so the
                    // resolution asks for a token instead of reusing the near-expiry cached one.
                    SerializableAzureAuthCredentials oauth2Credentials = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(this.ctx).withUseTokenCache(false), SerializableAzureAuthCredentials.class);
                    this.accessToken = oauth2Credentials.oauth2AccessToken;
                    this.expiresOn = oauth2Credentials.oauth2AccessTokenExpiresOn;
                } catch (DKUSecurityException | IOException e) {
                    // On failure the previous token is still returned, even if it has already
                    // expired, and the SDK call that uses it fails later instead.
                    logger.warnV(e, "Unable to refresh access token, keeping current one");
                }
            }
            // Each call builds a new AccessToken from the current fields, with the expiry placed
            // at a UTC offset.
            return toAccessToken(accessToken, expiresOn);
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            // Mono.fromSupplier defers the work, so the expiry check and any refresh run when the
            // SDK subscribes, on every subscription.
            return Mono.fromSupplier(this::getTokenRefreshIfNeeded);
        }
    }

    /**
     * Used for ENVIRONMENT auth when credentials must come from another process: each refresh asks
     * that remote process for a token on behalf of the connection.
     */
    class ForwardingAzureEnvironmentTokenCredential implements TokenCredential {
        private AccessToken accessToken;
        private final ConnectionWithBasicCredential.CredentialResolutionContext ctx;
        private final DSSConnection conn;

        public ForwardingAzureEnvironmentTokenCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) {
            this.ctx = ctx;
            this.conn = conn;
        }

        private AccessToken getTokenRefreshIfNeeded(TokenRequestContext tokenRequestContext) {
            // accessToken starts null, so the first call always fetches. If that first fetch
            // throws IOException, the error is passed on to the caller.
            if (accessToken == null
                    || ChronoUnit.MILLIS.between(OffsetDateTime.now(), accessToken.getExpiresAt()) < TOKEN_MIN_VALIDITY) {
                try {
                    // A null provider means no remote process is configured; toTokenCredential
                    // only builds this class when it is non-null.
                    MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                    if (rmiTo == null) {
                        // IllegalStateException is not an IOException, so it is not caught below
                        // and propagates even when an earlier token is held.
                        throw new IllegalStateException("Should be fetching credentials from a remote location");
                    }
                    CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo = new CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo(rmiTo);
                    // Flat key/value pairs for the remote call; scopes is a list, so it is sent as
                    // JSON, while claims and tenantId go as plain strings.
                    String[] requestCtxParam = {
                            "claims", tokenRequestContext.getClaims(),
                            "scopes", JSON.json(tokenRequestContext.getScopes()),
                            "tenantId", tokenRequestContext.getTenantId()
                    };
                    // The connection name is also sent so the remote side can look up the same
                    // connection.
                    SerializableAzureAuthCredentials oauth2Credentials = CredentialsRemoteFetchConfigurationProvider.getFromRemote(fetchInfo,
                            "/connections/refresh-azure-default-credential-access-token",
                            SerializableAzureAuthCredentials.class, requestCtxParam, "name", conn.name);
                    this.accessToken = toAccessToken(oauth2Credentials.oauth2AccessToken, oauth2Credentials.oauth2AccessTokenExpiresOn);
                } catch (IOException e) {
                    // Without an earlier token there is nothing to fall back on, so the failure is
                    // rethrown unchecked; otherwise the old token is kept.
                    if (accessToken == null) {
                        throw new UncheckedIOException("Unable to get access token", e);
                    }
                    logger.warnV(e, "Unable to refresh access token, keeping current one");
                }
            }
            return accessToken;
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext tokenRequestContext) {
            return Mono.fromSupplier(() -> getTokenRefreshIfNeeded(tokenRequestContext));
        }
    }


    /**
     * Unresolved settings read by every resolution method; getSasToken returns null unless
     * overridden, which leaves sasAuthToken null for SAS auth.
     */
    interface IAzureAuthParams extends AzureOAuth2AppParams {
        AuthType getAuthType();

        String getKey();

        boolean getRefreshTokenRotation();

        default String getSasToken() {
            return null;
        }
    }

    /**
     * Must not return null; resolution, buildOAuth2Client, actuallyHasPerUserOAuth2Credential and
     * hasRefreshTokenRotation all call methods on it directly.
     */
    @NonNull
    IAzureAuthParams getAzureAuth2NonResolvedParams();

    /**
     * Proxy passed to the OAuth2 client when getFullyResolvedAzureAuthCredentials and
     * getResolvedOAuth2Credential request tokens.
     */
    ProxySettings getProxySettingsFromConnection();

    /**
     * Source of the dku.* property overrides looked up for scopes and token cache settings.
     */
    Params getDkuPropertiesAsParams(AuthCtx authCtx);

    /**
     * Carrier for resolved credentials; only the fields matching authType are set, and
     * oauth2AccessTokenExpiresOn is in epoch milliseconds.
     */
    class SerializableAzureAuthCredentials {
        public AuthType authType;
        public String key;
        public String sasAuthToken;
        public String tenantId;
        public String oauth2AppId;
        public String oauth2AppSecret;
        public String oauth2AuthEndpoint;
        public String oauth2TokenEndpoint;
        public String oauth2RefreshToken;
        public String oauth2AccessToken;
        public long oauth2AccessTokenExpiresOn;

        /**
         * Keeps only the token and its expiry converted to epoch milliseconds; app id, secret and
         * endpoints stay null.
         */
        public static SerializableAzureAuthCredentials fromEnvironmentToken(AccessToken accessToken) {
            SerializableAzureAuthCredentials creds = new SerializableAzureAuthCredentials();
            creds.authType = AuthType.ENVIRONMENT;
            creds.oauth2AccessToken = accessToken.getToken();
            creds.oauth2AccessTokenExpiresOn = accessToken.getExpiresAt().toInstant().toEpochMilli();
            return creds;
        }

        public AzureBlobModel.ConnectionSettings getConnectionSettings(String storageAccount, String endPointSuffix, DSSConnection conn, ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxy) throws InvalidKeyException {
            String url = String.format("https://%s.blob.%s/", storageAccount, endPointSuffix);

            // ENVIRONMENT has no case here and reaches default, which throws.
            switch (authType) {
                case KEY:
                    return new AzureBlobModel.ConnectionSettings(url, proxy, new StorageSharedKeyCredential(storageAccount, key));
                case SAS:
                    return new AzureBlobModel.ConnectionSettings(url, proxy, new AzureSasCredential(sasAuthToken));
                case OAUTH2_APP:
                    // The access token is wrapped in the refreshing credential so that a blob
                    // client used longer than the token lifetime can still renew it.
                    ForwardingAzureOAuth2TokenCredential tCred = new ForwardingAzureOAuth2TokenCredential(oauth2AccessToken, oauth2AccessTokenExpiresOn, ctx, conn);
                    return new AzureBlobModel.ConnectionSettings(url, proxy, tCred);
                default:
                    throw new NotImplementedException("Cannot handle auth type " + authType);
            }
        }

        /**
         * Carries the expiry over so callers can tell when the token stops being valid.
         */
        public ICredentialsService.OAuth2Credential toOAuth2Credential() {
            return new ICredentialsService.OAuth2CredentialWithExpiry(oauth2AccessToken, oauth2AccessTokenExpiresOn);
        }

        public TokenCredential toTokenCredential(ConnectionWithBasicCredential.CredentialResolutionContext ctx, DSSConnection conn) throws IOException {
            // SAS has no case here either, so it reaches default and throws "Unknown auth type".
            switch (authType) {
                case KEY:
                    throw new NotImplementedException("Can't use SHARED_KEY mode to get a generic Azure SDK TokenCredential");
                case OAUTH2_APP:
                    return new ForwardingAzureOAuth2TokenCredential(oauth2AccessToken, oauth2AccessTokenExpiresOn, ctx, conn);
                case ENVIRONMENT:
                    // No remote provider means this process builds a DefaultAzureCredential itself
                    // with the connection's proxy; otherwise each token comes from the remote
                    // process.
                    MainLoggingConfigurator.ProcessType rmiTo = CredentialsRemoteFetchConfigurationProvider.getCredentialsRemoteProvider(conn);
                    if (rmiTo == null) {
                        try {
                            return getDefaultAzureCredential(conn.getProxySettings());
                        } catch (ServerAuthenticationFailure e) {
                            // ServerAuthenticationFailure is wrapped so the method only declares
                            // IOException.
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
     * In per-user mode the token scope is the authorization scope the user went through; otherwise
     * dku.endpoint.oauth_scope overrides getDefaultAuthScope.
     */
    default String getDefaultScopeForTokenRequest(AuthCtx authCtx) {
        // The cast throws ClassCastException if the implementer is not a DSSConnection.
        DSSConnection conn = (DSSConnection) this;
        if (conn.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            // When using per user authentication, the scope for which the token is requested is the scope requested for the authorization step
            return getAzureOAuth2AuthorizationScope(authCtx);
        } else {
            return getDkuPropertiesAsParams(authCtx).getParam("dku.endpoint.oauth_scope", getDefaultAuthScope());
        }
    }

    /**
     * Get the authorization scope that should be used if there is no override from `dku.endpoint.oauth_user_impersonation_scope`
     * (whereas the `getDefaultAuthScope` method returns the default token scope if the property `dku.endpoint.oauth_scope` is not present)
     */
    String getDefaultAzureOAuth2AuthorizationScope();

    /**
     * Get the scope that should be used for azure user impersonation (per user oauth2 authentication)
     */
    default String getAzureOAuth2AuthorizationScope(AuthCtx authCtx) {
        // The property value wins when present; otherwise the implementer's default authorization
        // scope is used.
        return getDkuPropertiesAsParams(authCtx)
                .getParam("dku.endpoint.oauth_user_impersonation_scope", getDefaultAzureOAuth2AuthorizationScope());
    }

    /**
     * ENVIRONMENT has no case in the switch, so for it only authType is set and no token is
     * fetched here.
     */
    default SerializableAzureAuthCredentials getFullyResolvedAzureAuthCredentials(ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws DKUSecurityException, IOException, SQLException {
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        SerializableAzureAuthCredentials creds = new SerializableAzureAuthCredentials();
        creds.authType = params.getAuthType();
        switch (creds.authType) {
            case KEY:
                // Only Azure AI connections in per-user mode read the key from the user's stored
                // credential; all other connections use the key from params.
                if (this instanceof AbstractAzureAIConnection) {
                    AbstractAzureAIConnection<?,?,?> connection = (AbstractAzureAIConnection<?,?,?>) this;
                    if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                        creds.key = ConnectionCredentialUtils.getDecryptedSingleFieldCredential_autoTXN(connection, ctx);
                    } else {
                        creds.key = params.getKey();
                    }
                } else {
                    creds.key = params.getKey();
                }
                break;
            case SAS:
                creds.sasAuthToken = params.getSasToken();
                break;
            case OAUTH2_APP:
                // Resolve app credentials
                AzureOAuth2AppResolvedParams resolvedCredentials = resolveCredentials(params);
                creds.oauth2AppId = resolvedCredentials.appId;
                creds.oauth2AppSecret = resolvedCredentials.appSecret;
                creds.oauth2TokenEndpoint = resolvedCredentials.tokenEndpoint;
                creds.oauth2AuthEndpoint = resolvedCredentials.authorizationEndpoint;
                // Get access token
                OAuth2Client.AccessTokenResult accessTokenResult = getAccessTokenWithDefaultScope(ctx, this.getProxySettingsFromConnection(), ctx.useTokenCache);
                DSSConnection conn = (DSSConnection) this;
                // The refresh token is kept only in per-user mode; the client-credentials grant
                // used otherwise is not read for one.
                if (conn.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                    creds.oauth2RefreshToken = accessTokenResult.getRefreshToken();
                }
                creds.oauth2AccessToken = accessTokenResult.getAccessToken();
                creds.oauth2AccessTokenExpiresOn = accessTokenResult.getExpiresOn().getTime();

                // A force.token.duration.ms value of "60000" sets expiry to now plus 60 s; any
                // value below TOKEN_MIN_VALIDITY makes the forwarding credential refresh on each
                // getToken. An unparsable value is logged and the real expiry is kept, and if the
                // property appears twice the later one wins.
                for (AbstractSQLConnection.CustomDatabaseProperty prop : conn.getDkuProperties(ctx)) {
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
        DSSConnection conn = (DSSConnection) this;
        return conn.credentialsMode == DSSConnection.CredentialsMode.PER_USER && this.getAzureAuth2NonResolvedParams().getAuthType() == AuthType.OAUTH2_APP;
    }

    @Override
    default boolean hasRefreshTokenRotation() {
        // Read directly from the unresolved params.
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        return params.getRefreshTokenRotation();
    }

    // =================================================
    // OAuth2 related methods
    // =================================================

    default OAuth2Client buildOAuth2Client(AuthCtx authCtx, ProxySettings proxySettings, boolean useCachedAccessToken, String scope, boolean sendScopeOnRefreshTokenGrant) throws DKUSecurityException {
        // Params are resolved again on each call, so changes to the connection take effect on the
        // next client built.
        IAzureAuthParams params = getAzureAuth2NonResolvedParams();
        AzureOAuth2AppResolvedParams resolvedCredentials = resolveCredentials(params);

        logger.infoV("Using OAuth2 authorize endpoint: %s", resolvedCredentials.authorizationEndpoint);
        logger.infoV("Using OAuth2 token endpoint: %s", resolvedCredentials.tokenEndpoint);

        DSSConnection conn = (DSSConnection) this;
        // False unless an implementer overrides trustAnySSLCertificateForAzureOAuth2.
        boolean trustAnySSLCertificate = trustAnySSLCertificateForAzureOAuth2(authCtx);
        logger.debugV("Building Azure OAuth2 client for connection=%s type=%s scope=%s useTokenCache=%s sendScopeOnRefreshTokenGrant=%s trustAnySSLCertificate=%s credentialsMode=%s",
                conn.name, conn.type, scope, useCachedAccessToken, sendScopeOnRefreshTokenGrant, trustAnySSLCertificate, conn.credentialsMode);

        // PKCE is always on; the scope comes from the caller, which is what separates
        // authorization clients from token request clients.
        OAuth2Client.Builder builder = new OAuth2Client.Builder()
                .authorizationEndpoint(resolvedCredentials.authorizationEndpoint)
                .tokenEndpoint(resolvedCredentials.tokenEndpoint)
                .clientId(resolvedCredentials.appId)
                .scope(scope)
                .usePkce(true)
                .proxy(proxySettings)
                .trustAllSSLCertificates(trustAnySSLCertificate)
                .sendScopeAtTokenRequestOnRefreshTokenGrant(sendScopeOnRefreshTokenGrant)
                .useAccessTokenCache(useCachedAccessToken);

        // The secret is only set when non-empty, so an app configured without one builds a client
        // with no client secret.
        if (StringUtils.isNotEmpty(resolvedCredentials.appSecret)) {
            builder.clientSecret(resolvedCredentials.appSecret);
        }

        return builder.build();
    }

    /**
     * Implementers override this to accept any server certificate on the OAuth2 endpoints.
     */
    default boolean trustAnySSLCertificateForAzureOAuth2(AuthCtx authCtx) {
        return false;
    }

    /**
     * Both conditions must hold: with dku.connection.oauth.enableCache set to false the cache is
     * off even when the caller asks for it.
     */
    default boolean isAzureOAuth2AccessTokenCacheEnabled(AuthCtx authCtx, boolean useCachedAccessToken) {
        return getDkuPropertiesAsParams(authCtx)
                .getBoolParam("dku.connection.oauth.enableCache", true)
                && useCachedAccessToken;
    }

    /**
     * Converts an epoch millisecond expiry into the OffsetDateTime at UTC offset that the SDK
     * AccessToken needs.
     */
    static AccessToken toAccessToken(String token, long expiresOn) {
        return new AccessToken(token, new Date(expiresOn).toInstant().atOffset(ZoneOffset.UTC));
    }

    static AccessToken toAccessToken(OAuth2Client.AccessTokenResult accessToken) {
        // Takes the token and expiry from an OAuth2 result and delegates to the overload above.
        return toAccessToken(accessToken.getAccessToken(), accessToken.getExpiresOn().getTime());
    }

    @Override
    default OAuth2Client buildDefaultOAuth2Client(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // We want to force implementers to build one specific client depending on the use, since they may differ (especially regarding the scopes)
        throw new UnsupportedOperationException("Azure OAuth2 connections must build explicit clients for authorization or token requests");
    }

    @Override
    default OAuth2Client buildOAuth2ClientForAuthorization(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
       // Authorization clients use the impersonation scope, request the access token cache, and do
       // not send the scope on refresh-token grants.
       return buildOAuth2Client(authCtx, proxySettings, true, getAzureOAuth2AuthorizationScope(authCtx), false);
    }

    @Override
    default OAuth2Client buildOAuth2ClientForTokenRequest(ProxySettings proxySettings, AuthCtx authCtx) throws DKUSecurityException {
        // Token request clients differ from authorization clients only in the scope, chosen by
        // getDefaultScopeForTokenRequest.
        return buildOAuth2Client(authCtx, proxySettings, true, getDefaultScopeForTokenRequest(authCtx), false);
    }

    /**
     * Get the credential to be forwarded (i.e. the access token).
     */
    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(AuthCtx authCtx) {
        // Builds a resolution context from the AuthCtx alone, with null as its second argument.
        return getResolvedOAuth2Credential(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null));
    }

    @Override
    default ICredentialsService.OAuth2Credential getResolvedOAuth2Credential(ConnectionWithBasicCredential.CredentialResolutionContext ctx) {
        // Always requests the cache here; the effective use still depends on
        // isAzureOAuth2AccessTokenCacheEnabled in client-credentials mode.
        OAuth2Client.AccessTokenResult atr = getAccessTokenWithDefaultScope(ctx, this.getProxySettingsFromConnection(), true);
        return new ICredentialsService.OAuth2CredentialWithExpiry(atr.getAccessToken(), atr.getExpiresOn().getTime());
    }

    /**
     * The DKUSecurityException message is kept only for the no-credentials code; every other code
     * gets a generic message, with the cause attached.
     */
    default OAuth2Client.AccessTokenResult getAccessTokenWithDefaultScope(ConnectionWithBasicCredential.CredentialResolutionContext ctx, ProxySettings proxySettings, boolean useCachedAccessToken) {
        try {
            OAuth2Client oAuth2Client = this.buildOAuth2ClientForTokenRequest(proxySettings, ctx.authCtx);
            return acquireAzureAccessToken(ctx, oAuth2Client, useCachedAccessToken);
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(e.getCode(), e.getCode() == ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS ? e.getMessage() : "Failed to get OAuth2 access token", e);
        }
    }

    default OAuth2Client.AccessTokenResult acquireAzureAccessToken(ConnectionWithBasicCredential.CredentialResolutionContext ctx, OAuth2Client oAuth2Client, boolean useCachedAccessToken) {
        DSSConnection conn = (DSSConnection) this;
        // Per-user mode exchanges the user's stored refresh token; useCachedAccessToken is not
        // consulted on this branch.
        if (conn.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            logger.infoV("Exchanging user's refresh token for an access token");
            try {
                return this.getAccessTokenFromRefreshTokenAndUpdateIfNeeded(ctx, oAuth2Client, false);
            } catch (DKUSecurityException e) {
                throw new CodedRuntimeException(e.getCode(), e.getCode() == ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS ? e.getMessage() : "Failed to get OAuth2 access token", e);
            } catch (URISyntaxException | ParseException | IOException e) {
                // Parsing, URI and I/O failures during the exchange are reported as an invalid
                // Azure configuration.
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get OAuth2 access token", e);
            }
        } else {
            // Service mode uses the client-credentials grant, with caching decided by both the
            // caller flag and the connection property.
            boolean useCache = isAzureOAuth2AccessTokenCacheEnabled(ctx.authCtx, useCachedAccessToken);
            logger.debugV("Acquiring Azure OAuth2 access token with client credentials for connection=%s type=%s requestedUseTokenCache=%s effectiveUseTokenCache=%s",
                    conn.name, conn.type, useCachedAccessToken, useCache);
            try {
                logger.infoV("Get access token");
                return oAuth2Client.acquireAccessTokenResultWithClientCredentialsGrant(useCache);
            } catch (Exception e) {
                // Any failure of the grant, whatever its type, becomes an invalid Azure
                // configuration error.
                throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_AZURE_INVALID_CONFIG, "Failed to get access token", e);
            }
        }
    }

    /**
     * Token scope used when dku.endpoint.oauth_scope is not set.
     */
    String getDefaultAuthScope();

    /**
     * Builds the SDK's default credential chain over a proxy-aware HTTP client that keeps
     * certificate checks on. DKU_AZURE_CLIENT_ID, when set, picks the managed identity.
     */
    static DefaultAzureCredential getDefaultAzureCredential(ProxySettings proxySettings) throws ServerAuthenticationFailure {
        String azureClientId = System.getenv(DKU_AZURE_CLIENT_ID_ENV_KEY);
        boolean trustAllCerts = false;
        HttpClient azureCredentialsHttpClient = getAzureCredentialsHttpClient(proxySettings, trustAllCerts);
        DefaultAzureCredentialBuilder credentialBuilder = new DefaultAzureCredentialBuilder().httpClient(azureCredentialsHttpClient);
        if (StringUtils.isNotBlank(azureClientId)) {
            // A value containing this provider path is treated as a managed identity resource id
            // rather than a client id. It is used to query the metadata service named in the
            // log line for the client id. Any failure there is logged and credential building carries on.
            if (azureClientId.contains("providers/Microsoft.ManagedIdentity")) {
                logger.info("Managed identity passed as a resource id, calling IMDS ourselves to check if we can get the token and client id");
                try {
                    // The resource id is URL-encoded so it can be sent as the msi_res_id query
                    // parameter.
                    String url = "http://169.254.169.254/metadata/identity/oauth2/token?api-version=2018-02-01&resource=https%3A%2F%2Fmanagement.azure.com%2F&msi_res_id=" + URLEncoder.encode(azureClientId, StandardCharsets.UTF_8.toString());
                    HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                    request.getHeaders().set("Metadata", "true");
                    HttpResponse response = azureCredentialsHttpClient.sendSync(request, Context.NONE);
                    // block() waits for the response body, so the HTTP call is synchronous.
                    String token = response.getBodyAsString().block();
                    JsonObject tokenObj = JSON.parse(token, JsonObject.class);
                    // Only client_id is read from the response; any token it also contains is not
                    // used.
                    if (tokenObj.has("client_id")) {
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
                // A value without the provider path is passed to the SDK as a managed identity
                // client id.
                logger.info("Use SDK with clientId " + azureClientId);
                credentialBuilder.managedIdentityClientId(azureClientId);
            }
        }
        return credentialBuilder.build();
    }

    /**
     * Without timeouts, the client keeps the OkHttp and SDK builder defaults.
     */
    static HttpClient getAzureCredentialsHttpClient(@NonNull ProxySettings proxySettings, boolean trustAllCerts) throws ServerAuthenticationFailure {
        return getAzureCredentialsHttpClient(proxySettings, trustAllCerts, null, null);
    }
    /**
     * Each null timeout leaves the matching builder default in place.
     */
    static HttpClient getAzureCredentialsHttpClient(@NonNull ProxySettings proxySettings, boolean trustAllCerts,@Nullable Integer connectTimeoutSeconds, @Nullable Integer readTimeoutSeconds) throws ServerAuthenticationFailure {
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            if (trustAllCerts) {
                applyTrustAllSslToOkHttpClient(clientBuilder);
            }
            if (proxySettings.hasProxy()) {
                logger.info("Use proxy for azure env credentials");
                applyProxySettingsToOkHttpClient(proxySettings, clientBuilder);
            }
            // The configured OkHttp client is wrapped in the Azure core adapter so that SDK code
            // can use it.
            OkHttpAsyncHttpClientBuilder builder = new OkHttpAsyncHttpClientBuilder(clientBuilder.build());
            if (connectTimeoutSeconds != null) {
                builder.connectionTimeout(Duration.ofSeconds(connectTimeoutSeconds));
            }
            if (readTimeoutSeconds != null) {
                Duration timeout = Duration.ofSeconds(readTimeoutSeconds);
                // The read timeout is also applied to the response and write timeouts
                builder
                        .readTimeout(timeout)
                        .responseTimeout(timeout)
                        .writeTimeout(timeout);
            }
            return builder.build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Both caught exceptions can only come from the SSL context setup for trustAllCerts.
            throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure HTTP Client", e);
        }
    }

    private static void applyProxySettingsToOkHttpClient(ProxySettings proxySettings, OkHttpClient.Builder clientBuilder) {
        // The proxy is always set up as an HTTP proxy at the configured host and port.
        InetSocketAddress proxyInetAddress = new InetSocketAddress(proxySettings.host, proxySettings.port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
        clientBuilder.proxy(proxy);

        if (proxySettings.hasAuthentication()) {
            Authenticator proxyAuthenticator = (route, response) -> {
                // Basic proxy credentials are built from the proxy username and password each time
                // a challenge arrives.
                String credential = Credentials.basic(proxySettings.username, proxySettings.password);
                // Only answer the proxy challenge once, to avoid retrying with rejected credentials
                if (response.request().header("Proxy-Authorization") == null) {
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                } else {
                    // Returning null tells OkHttp to stop retrying and hand the 407 response back
                    // to the caller.
                    return null;
                }
            };
            clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
    }

    private static void applyTrustAllSslToOkHttpClient(OkHttpClient.Builder clientBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        // The context uses the trust manager that ProxyUtils provides; the cast is needed because
        // sslSocketFactory takes an X509TrustManager.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{ProxyUtils.TRUST_ALL_CERTS}, new SecureRandom());
        clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) ProxyUtils.TRUST_ALL_CERTS);
    }

    // =================================================
    // Utilities methods to handle different credential implementations
    // =================================================

    default AzureOAuth2AppResolvedParams resolveCredentials(AzureOAuth2AppParams params){
        // Tenant, app id and secret are taken from params as is; both endpoints are computed from
        // params by AzureOAuth2AppResolvedParams.
        AzureOAuth2AppResolvedParams resolvedParams = new AzureOAuth2AppResolvedParams();
        resolvedParams.tenantId = params.getOauth2TenantId();
        resolvedParams.appId = params.getOauth2AppId();
        resolvedParams.appSecret = params.getOauth2AppSecret();
        resolvedParams.authorizationEndpoint = AzureOAuth2AppResolvedParams.getAuthorizationEndpoint(params);
        resolvedParams.tokenEndpoint = AzureOAuth2AppResolvedParams.getTokenEndpoint(params);
        return resolvedParams;
    }

    /**
     * Interface fields are implicitly static and final, so every implementer and nested class logs
     * through this one "dku.azure" logger.
     */
    DKULogger logger = DKULogger.getLogger("dku.azure");

}
