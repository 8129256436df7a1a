package com.daltetra.dip.security.model;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.JWTAuthHelper;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.crypto.RSASSASigner;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64URL;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.SignedJWT;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ResponseType;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.Scope;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.JWTAuthenticationClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.PrivateKeyJWT;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.Secret;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.Audience;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.ClientID;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.State;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.token.AccessToken;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds authorization URLs and exchanges authorization codes or refresh tokens at the token
 * endpoint. Access tokens obtained from refresh tokens may be kept in one process-wide cache that
 * all instances share.
 */
public class OAuth2Client {
    public static class AccessTokenResult {
        private final String accessToken;
        private final String refreshToken;
        private final String idToken;

        /**
         * The date at which the access token will expire, or null if unknown.
         */
        private Date expiresOn;

        /**
         * expiresIn is in seconds. Zero or a negative value leaves expiresOn null, meaning
         * unknown. For example, 3600 gives now + 3,600,000 ms.
         */
        public AccessTokenResult(String accessToken, long expiresIn) {
            this(accessToken, expiresIn, null, null);
        }

        /**
         * refreshToken and idToken are those returned beside the access token, or null.
         */
        public AccessTokenResult(String accessToken, long expiresIn, String refreshToken, String idToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.idToken = idToken;
            if (expiresIn > 0) {
                this.expiresOn = new Date();
                this.expiresOn.setTime(this.expiresOn.getTime() + 1000L * expiresIn);
            }
        }

        public String getAccessToken() {
            return accessToken;
        }

        /**
         * @return the date at which the access token will expire, or null if unknown.
         */
        public Date getExpiresOn() {
            return expiresOn;
        }

        /**
         * @return the time left before the access token expires, in milliseconds, or Long.MAX_VALUE if unknown.
         */
        public long getTimeLeft() {
            // An unknown expiry counts as never expiring, so hasExpiredOrIsAboutToExpire is false
            // for any argument.
            if (expiresOn == null) {
                return Long.MAX_VALUE;
            }
            // This is negative once the token has expired.
            return expiresOn.getTime() - new Date().getTime();
        }

        /**
         * minimumTimeLeft is in milliseconds, the same unit as getTimeLeft.
         */
        public boolean hasExpiredOrIsAboutToExpire(long minimumTimeLeft) {
            return getTimeLeft() < minimumTimeLeft;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getIdToken() {
            return idToken;
        }

        /**
         * @return the time after which the token should be refreshed: the expiry less the minimum
         * remaining time the cache asks for, or null if the expiry is unknown.
         */
        public Instant getSoftAccessTokenExpiryTime() {
            return expiresOn == null ? null : Instant.ofEpochMilli(expiresOn.getTime() - ACCESS_TOKEN_CACHE_TOKEN_MIN_VALIDITY);
        }

        /**
         * A copy of this result, with the same expiry, carrying the given refresh token.
         */
        public AccessTokenResult withUpdatedRefreshToken(String refreshToken) {
            AccessTokenResult result = new AccessTokenResult(accessToken, 0, refreshToken, idToken);
            result.expiresOn = expiresOn;
            return result;
        }
    }

    /**
     * Access token and expiry in a form that can be passed between processes. expiresOn is in
     * epoch milliseconds, or -1 when unknown.
     */
    public static class SerializableAccessTokenResult {
        public String accessToken;
        public long expiresOn;

        public SerializableAccessTokenResult(String accessToken, long expiresOn) {
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
        }
    }

    /**
     * Resolved credentials that carry an access token.
     */
    public interface AccessTokenCredentialConvertible {
        SerializableAccessTokenResult toSerializableAccessTokenResult();
    }

    /**
     * Helper enum to set the access_type GET parameter
     */
    public static enum AccessType {
        OFFLINE("offline"),
        ONLINE("online"),
        /**
         * The empty label is never sent, because getAuthorizationUrl skips NONE.
         */
        NONE("");

        public static final String GET_PARAMETER = "access_type";
        private String label;

        private AccessType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Helper enum to set the prompt GET parameter
     */
    public static enum PromptType {
        CONSENT("consent"),
        SELECT_ACCOUNT("select_account"),
        /**
         * The empty label is never sent, because getAuthorizationUrl skips NONE.
         */
        NONE("");

        public static final String GET_PARAMETER = "prompt";
        private String label;

        private PromptType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private static final long ACCESS_TOKEN_CACHE_MAX_VALIDITY_MINUTES;
    private static final long ACCESS_TOKEN_CACHE_TOKEN_MIN_VALIDITY;
    private static final Cache<String, AccessTokenResult> accessTokenCache;

    static {
        // Both parameters are read once, at class load, so changing them needs a restart. The
        // defaults are 1440 minutes and 480 s, which is stored as 480,000 ms.
        ACCESS_TOKEN_CACHE_MAX_VALIDITY_MINUTES = DKUApp.getParams().getLongParam("dku.oauth2.accessTokenCache.maxValidityMinutes", 24 * 60);
        ACCESS_TOKEN_CACHE_TOKEN_MIN_VALIDITY = DKUApp.getParams().getLongParam("dku.oauth2.accessTokenCache.minRemainingTimeS", 60 * 8) * 1000;
        // expireAfterWrite drops an entry after the maximum validity, whatever its expiry. This is
        // the only bound on tokens of unknown expiry, since getUsableAccessToken never rejects
        // those.
        accessTokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(ACCESS_TOKEN_CACHE_MAX_VALIDITY_MINUTES, TimeUnit.MINUTES)
                .build();
    }

    private final String authorizationEndpoint;
    private final String tokenEndpoint;
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    private final AccessType accessType;
    private final PromptType prompt;
    private final URI[] resources;
    private final boolean usePkce;
    private final ProxySettings proxy;
    private final boolean snowflakeOverrideAuthorizationHeader;
    private final boolean useAccessTokenCache;
    private final ClientAuthenticationMethod clientAuthMethod;
    private final boolean trustAllSSLCertificates;
    private final String certificateThumbprint;
    private final String certificatePrivateKey;
    private final String audience;
    private final boolean sendScopeAtTokenRequestOnRefreshTokenGrant;

    private OAuth2Client(Builder builder) {
        this.authorizationEndpoint = builder.authorizationEndpoint;
        this.tokenEndpoint = builder.tokenEndpoint;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.scope = builder.scope;
        this.resources = builder.resources;
        this.usePkce = builder.usePkce;
        this.accessType = builder.accessType;
        this.prompt = builder.prompt;
        this.snowflakeOverrideAuthorizationHeader = builder.snowflakeOverrideAuthorizationHeader;
        // An explicit proxy wins over useGlobalProxy. With neither set, a default ProxySettings is
        // used.
        if (builder.proxy != null) {
            this.proxy = builder.proxy;
        } else {
            this.proxy = builder.useGlobalProxy ? ApplicationConfigurator.getProxySettings() : new ProxySettings();
        }
        this.useAccessTokenCache = builder.useAccessTokenCache;
        this.clientAuthMethod = builder.clientAuthMethod;
        this.trustAllSSLCertificates = builder.trustAllSSLCertificates;
        this.certificateThumbprint = builder.certificateThumbprint;
        this.certificatePrivateKey = builder.certificatePrivateKey;
        this.audience = builder.audience;
        this.sendScopeAtTokenRequestOnRefreshTokenGrant = builder.sendScopeAtTokenRequestOnRefreshTokenGrant;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The caller must keep this value and check it against the state returned on the redirect.
     */
    static String generateAStateValue() {
        State state = new State();
        return state.getValue();
    }

    /**
     * The same verifier must be passed both to getAuthorizationUrl and to
     * acquireRefreshTokenFromAuthorizationCode, or the code exchange will not match the challenge.
     */
    static String generatePkceCodeVerifier() {
        CodeVerifier codeVerifier = new CodeVerifier();
        return codeVerifier.getValue();
    }

    /**
     * The verifier is only used when usePkce is set, and the challenge is derived from it with
     * S256. accessType and prompt are added as extra query parameters unless NONE.
     */
    String getAuthorizationUrl(String redirectEndpoint, String state, @Nullable String codeVerifier) throws URISyntaxException {
        AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(
                new ResponseType(ResponseType.Value.CODE),
                new ClientID(clientId))
                        .state(new State(state))
                        .scope(Scope.parse(scope))
                        .redirectionURI(new URI(redirectEndpoint))
                        .endpointURI(new URI(authorizationEndpoint))
                        .resources(resources)
                        .codeChallenge(
                                usePkce && codeVerifier != null ? new CodeVerifier(codeVerifier) : null,
                                CodeChallengeMethod.S256);
        if (accessType != AccessType.NONE) {
            request = request.customParameter(AccessType.GET_PARAMETER, accessType.getLabel());
        }
        if (prompt != PromptType.NONE) {
            request = request.customParameter(PromptType.GET_PARAMETER, prompt.getLabel());
        }
        return request.build().toURI().toString();
    }

    private TokenRequest getTokenRequest(AuthorizationGrant grant) throws URISyntaxException, DKUSecurityException {
        // With a certificate the client authenticates with a JWT signed by its private key. With
        // a blank secret it authenticates by client_id alone. Otherwise it uses HTTP Basic with
        // the id and secret, or sends them in the body when CLIENT_SECRET_POST is asked.
        ClientAuthentication clientAuth = getClientAuthentication();
        if (clientAuth != null) {
            return new TokenRequest(new URI(tokenEndpoint), clientAuth, grant);
        } else {
            return new TokenRequest(new URI(tokenEndpoint), new ClientID(clientId), grant);
        }
    }

    /**
     * Token request for the grants that carry the scope and audience themselves: client
     * credentials and resource owner password.
     */
    private TokenRequest getScopedTokenRequest(AuthorizationGrant grant) throws URISyntaxException, DKUSecurityException {
        Scope requestScope = StringUtils.isBlank(scope) ? null : Scope.parse(scope);
        Map<String, List<String>> customParams = StringUtils.isBlank(audience) ? null : Map.of("audience", List.of(audience));
        ClientAuthentication clientAuth = getClientAuthentication();
        if (clientAuth != null) {
            return new TokenRequest(new URI(tokenEndpoint), clientAuth, grant, requestScope, null, customParams);
        } else {
            return new TokenRequest(new URI(tokenEndpoint), new ClientID(clientId), grant, requestScope, null, null, customParams);
        }
    }

    private ClientAuthentication getClientAuthentication() throws URISyntaxException, DKUSecurityException {
        if (StringUtils.isNotBlank(certificatePrivateKey)) {
            return buildCertificateAuthentication();
        }
        if (StringUtils.isBlank(clientSecret)) {
            return null;
        }
        if (ClientAuthenticationMethod.CLIENT_SECRET_POST.equals(clientAuthMethod)) {
            return new ClientSecretPost(new ClientID(clientId), new Secret(clientSecret));
        }
        return new ClientSecretBasic(new ClientID(clientId), new Secret(clientSecret));
    }

    /**
     * The client assertion is signed with the PEM (PKCS#8) RSA private key, and its header names
     * the certificate by its thumbprint, given in hexadecimal.
     */
    private ClientAuthentication buildCertificateAuthentication() throws URISyntaxException, DKUSecurityException {
        try {
            String keyB64 = certificatePrivateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(keyB64)));
            JWSHeader.Builder header = new JWSHeader.Builder(JWSAlgorithm.RS256);
            if (StringUtils.isNotBlank(certificateThumbprint)) {
                header.x509CertThumbprint(Base64URL.encode(Hex.decodeHex(certificateThumbprint.trim())));
            }
            JWTAuthenticationClaimsSet claims = new JWTAuthenticationClaimsSet(new ClientID(clientId), new Audience(new URI(tokenEndpoint)));
            SignedJWT jwt = new SignedJWT(header.build(), claims.toJWTClaimsSet());
            jwt.sign(new RSASSASigner(privateKey));
            return new PrivateKeyJWT(jwt);
        } catch (DecoderException | JOSEException | java.security.GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new DKUSecurityException("Invalid certificate for OAuth2 client authentication: " + e.getMessage(), e);
        }
    }

    public AccessTokenResponse getTokens(AuthorizationGrant grant) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        return sendTokenRequest(getTokenRequest(grant), grant);
    }

    private AccessTokenResponse sendTokenRequest(TokenRequest tokenRequest, AuthorizationGrant grant) throws IOException, DKUSecurityException, ParseException {
        HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
        ProxyUtils.applyProxySettings(proxy, httpRequest);
        if (trustAllSSLCertificates) {
            httpRequest.setSSLSocketFactory(JWTAuthHelper.getSSLSocketFactoryWithNoSSLCheck());
            httpRequest.setHostnameVerifier((hostname, session) -> true);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Getting tokens with authorization grant type: " + grant.getType());
        }
        // This replaces whatever Authorization header the token request carries with Basic over
        // the raw "clientId:clientSecret" string.
        if (snowflakeOverrideAuthorizationHeader) {
            httpRequest.setAuthorization("Basic " + Base64.encode(clientId + ":" + clientSecret));
        }
        // Read on every call, so a change applies without a restart. The same value bounds both
        // connecting and reading.
        int timeoutMs = DKUApp.getParams().getIntParam("dku.connection.oauth.timeoutMs", 60000);
        httpRequest.setConnectTimeout(timeoutMs);
        httpRequest.setReadTimeout(timeoutMs);
        httpRequest.setAccept("application/json");
        HTTPResponse httpResponse;
        try {
            // Network failures become DKUSecurityException. A malformed response body still
            // surfaces as ParseException from the parse below.
            httpResponse = httpRequest.send();
        } catch(java.io.IOException e) {
            throw new DKUSecurityException("Failed to acquire a OAuth2 token due to network error: " + e.getMessage(), e);
        }
        TokenResponse response = TokenResponse.parse(httpResponse);
        if (logger.isTraceEnabled()) {
            logger.trace("Got token response, success: " + response.indicatesSuccess());
        }
        // The error includes the HTTP status and raw body to help diagnose provider-side
        // rejections.
        if (!response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new DKUSecurityException("Failed to acquire a successful OAuth2 token response. Token response error: " + errorResponse.toJSONObject().toJSONString()
                    + ", HTTP status: " + httpResponse.getStatusCode() + ", HTTP content: '" + httpResponse.getContent() + "'");
        }
        return response.toSuccessResponse();
    }

    /**
     * Only the refresh token is returned, and the access token from this exchange is discarded.
     * This throws when the provider returns no refresh token.
     */
    public String acquireRefreshTokenFromAuthorizationCode(String authorizationCode, String redirectEndpoint, @Nullable String codeVerifier) throws URISyntaxException, IOException, ParseException, DKUSecurityException {
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(new AuthorizationCode(authorizationCode), new URI(redirectEndpoint),
                usePkce && codeVerifier != null ? new CodeVerifier(codeVerifier) : null);
        AccessTokenResponse atr = getTokens(codeGrant);
        if (atr.getTokens().getRefreshToken() == null) {
            throw new DKUSecurityException("OAuth2 token request did not return a refresh token");
        }
        return atr.getTokens().getRefreshToken().getValue();
    }

    /**
     * A cache hit returns without any network call. A miss, or a token with less than the minimum
     * remaining time, triggers a refresh grant.
     */
    public AccessTokenResult acquireAccessTokenResultFromRefreshToken(AuthCtx authCtx, String refreshToken, boolean useOIDCIdToken) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        return acquireAccessTokenResultFromRefreshToken(authCtx, refreshToken, null, useOIDCIdToken, false);
    }

    /**
     * credentialsKey, when given, keeps the cache entries of different credentials apart.
     * forceRefresh skips the cache lookup, and the fresh token replaces the cached one.
     */
    public AccessTokenResult acquireAccessTokenResultFromRefreshToken(AuthCtx authCtx, String refreshToken, String credentialsKey, boolean useOIDCIdToken, boolean forceRefresh) throws URISyntaxException, DKUSecurityException, ParseException {
        String userIdentifier = credentialsKey == null ? authCtx.getIdentifier() : authCtx.getIdentifier() + " " + credentialsKey;
        if(useAccessTokenCache && !forceRefresh) {
            logger.debug("Looking up access token (from refresh token) in cache for " + authCtx.getIdentifier());
            AccessTokenResult accessTokenResult = getUsableAccessToken(makeAccessTokenCacheKey(userIdentifier, refreshToken, useOIDCIdToken));
            if (accessTokenResult != null) {
                return accessTokenResult;
            }
        }
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(new RefreshToken(refreshToken));
        TokenRequest tokenRequest = sendScopeAtTokenRequestOnRefreshTokenGrant ? getScopedTokenRequest(refreshTokenGrant) : getTokenRequest(refreshTokenGrant);
        AccessTokenResult accessTokenResult = toAccessTokenResult(getTokensWrappingIOErrors(tokenRequest, refreshTokenGrant), useOIDCIdToken);
        // Only successful results are cached, so a failed refresh is retried on the next call.
        if(useAccessTokenCache) {
            putUsableAccessToken(makeAccessTokenCacheKey(userIdentifier, refreshToken, useOIDCIdToken), accessTokenResult);
        }
        return accessTokenResult;
    }

    /**
     * Client credentials grant, with the scope and audience of this client. The cache, when both
     * this client and the caller allow it, is keyed on the client and its scope.
     */
    public AccessTokenResult acquireAccessTokenResultWithClientCredentialsGrant(boolean useCache) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        boolean cached = useCache && useAccessTokenCache;
        String cacheKey = makeAccessTokenCacheKey("client_credentials " + audience, scope, false);
        if (cached) {
            AccessTokenResult accessTokenResult = getUsableAccessToken(cacheKey);
            if (accessTokenResult != null) {
                return accessTokenResult;
            }
        }
        AuthorizationGrant grant = new ClientCredentialsGrant();
        AccessTokenResult accessTokenResult = toAccessTokenResult(getTokensWrappingIOErrors(getScopedTokenRequest(grant), grant), false);
        if (cached) {
            putUsableAccessToken(cacheKey, accessTokenResult);
        }
        return accessTokenResult;
    }

    /**
     * Resource owner password grant. credentialsKey names the user's credentials in the cache
     * key, beside the caller's identity; the password is hashed into it too.
     */
    public AccessTokenResult acquireAccessTokenResultFromResourceOwnerPassword(AuthCtx authCtx, String userName, String password, String credentialsKey, boolean useOIDCIdToken) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        String cacheKey = makeAccessTokenCacheKey((authCtx == null ? "" : authCtx.getIdentifier()) + " " + credentialsKey, userName + " " + password, useOIDCIdToken);
        if (useAccessTokenCache) {
            AccessTokenResult accessTokenResult = getUsableAccessToken(cacheKey);
            if (accessTokenResult != null) {
                return accessTokenResult;
            }
        }
        AuthorizationGrant grant = new ResourceOwnerPasswordCredentialsGrant(userName, new Secret(password));
        AccessTokenResult accessTokenResult = toAccessTokenResult(getTokensWrappingIOErrors(getScopedTokenRequest(grant), grant), useOIDCIdToken);
        if (useAccessTokenCache) {
            putUsableAccessToken(cacheKey, accessTokenResult);
        }
        return accessTokenResult;
    }

    private AccessTokenResponse getTokensWrappingIOErrors(TokenRequest tokenRequest, AuthorizationGrant grant) throws DKUSecurityException, ParseException {
        try {
            return sendTokenRequest(tokenRequest, grant);
        } catch (IOException e) {
            throw new DKUSecurityException("Failed to acquire a OAuth2 token: " + e.getMessage(), e);
        }
    }

    private static AccessTokenResult toAccessTokenResult(AccessTokenResponse atr, boolean useOIDCIdToken) throws DKUSecurityException {
        AccessToken token = atr.getTokens().getAccessToken();
        logger.debug("Successfully acquired an access token with lifetime= " + token.getLifetime() + " seconds");
        RefreshToken newRefreshToken = atr.getTokens().getRefreshToken();
        String refreshTokenValue = newRefreshToken == null ? null : newRefreshToken.getValue();
        Object idToken = atr.getCustomParameters().get("id_token");
        String idTokenValue = idToken == null ? null : idToken.toString();
        // The id_token is taken from the response's custom parameters. Its expiry is computed from
        // the access token's lifetime.
        if(useOIDCIdToken) {
            if(idToken == null) {
                throw new DKUSecurityException("no id_token in access token response custom parameters");
            } else {
                return new AccessTokenResult(idTokenValue, token.getLifetime(), refreshTokenValue, idTokenValue);
            }
        } else {
            return new AccessTokenResult(token.getValue(), token.getLifetime(), refreshTokenValue, idTokenValue);
        }
    }

    public String acquireAccessTokenFromRefreshToken(AuthCtx authCtx, String refreshToken, boolean useOIDCIdToken) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        return acquireAccessTokenResultFromRefreshToken(authCtx, refreshToken, useOIDCIdToken).accessToken;
    }

    public String acquireAccessTokenFromRefreshToken(AuthCtx authCtx, String refreshToken) throws URISyntaxException, IOException, DKUSecurityException, ParseException {
        return acquireAccessTokenFromRefreshToken(authCtx, refreshToken, false);
    }
    /**
     * The key covers endpoint, client, secret, user, refresh token and token kind. Changing any of
     * them gives a separate entry, and the access token and id token never collide. Hashing with
     * MD5 keeps the raw secret and refresh token out of the keys. A null field joins as "null".
     */
    private String makeAccessTokenCacheKey(String userIdentifier, String refreshToken, boolean useOIDCIdToken) {
        String keyFields = new StringJoiner(" ")
                .add(this.tokenEndpoint)
                .add(this.clientId)
                .add(this.clientSecret)
                .add(userIdentifier)
                .add(refreshToken)
                .add(Boolean.toString(useOIDCIdToken))
                .toString();
        return DigestUtils.md5Hex(keyFields);
    }
    /**
     * Static and synchronized, so lookups and writes from all instances are serialized on the
     * class.
     */
    private static synchronized AccessTokenResult getUsableAccessToken(String cacheKey) {
        final AccessTokenResult accessTokenResult = accessTokenCache.getIfPresent(cacheKey);
        if (accessTokenResult != null) {
            // Do not return cached access token if it has expired or will expire soon
            if (accessTokenResult.hasExpiredOrIsAboutToExpire(ACCESS_TOKEN_CACHE_TOKEN_MIN_VALIDITY)) {
                logger.debugV("Cached OAuth access token found, but it has expired or will expire too soon (expiresOn=%s, timeLeft=%s)",
                        accessTokenResult.getExpiresOn(),
                        accessTokenResult.getTimeLeft());
                return null;
            } else {
                logger.debug("Valid cached OAuth access token found");
                return accessTokenResult;
            }
        }
        return null;
    }

    private static synchronized void putUsableAccessToken(
            String cacheKey,
            AccessTokenResult accessToken) {
        // An existing entry for the same key is overwritten.
        accessTokenCache.put(cacheKey, accessToken);
    }

    public boolean usePkce() {
        return this.usePkce;
    }

    public static class Builder {
        private String authorizationEndpoint;
        private String tokenEndpoint;
        private String clientId;
        private String clientSecret;
        private String scope;
        private URI[] resources;
        private boolean usePkce = false;
        private boolean snowflakeOverrideAuthorizationHeader = false;
        private boolean useGlobalProxy = false;
        private ProxySettings proxy;
        private boolean useAccessTokenCache = true;
        private AccessType accessType = AccessType.NONE;
        private PromptType prompt = PromptType.NONE;
        private ClientAuthenticationMethod clientAuthMethod = ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
        private boolean trustAllSSLCertificates = false;
        private String certificateThumbprint;
        private String certificatePrivateKey;
        private String audience;
        private boolean sendScopeAtTokenRequestOnRefreshTokenGrant = false;

        public Builder() {}

        /**
         * Also sends the scope (and audience) with refresh token grants.
         */
        public Builder sendScopeAtTokenRequestOnRefreshTokenGrant(boolean sendScopeAtTokenRequestOnRefreshTokenGrant) {
            this.sendScopeAtTokenRequestOnRefreshTokenGrant = sendScopeAtTokenRequestOnRefreshTokenGrant;
            return this;
        }

        /**
         * How the client secret is sent: CLIENT_SECRET_POST puts it in the request body, anything
         * else uses HTTP Basic.
         */
        public Builder clientAuthMethod(ClientAuthenticationMethod clientAuthMethod) {
            this.clientAuthMethod = clientAuthMethod;
            return this;
        }

        public Builder trustAllSSLCertificates(boolean trustAllSSLCertificates) {
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            return this;
        }

        /**
         * Authenticates the client with a JWT signed by privateKey (PEM, PKCS#8) instead of a
         * secret. thumbprint is the hexadecimal thumbprint of the matching certificate.
         */
        public Builder certificate(String thumbprint, String privateKey) {
            this.certificateThumbprint = thumbprint;
            this.certificatePrivateKey = privateKey;
            return this;
        }

        /**
         * Sent as the "audience" parameter of client credentials and password token requests.
         */
        public Builder audience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder authorizationEndpoint(String authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        public Builder tokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder accessType(AccessType accessType) {
            this.accessType = accessType;
            return this;
        }

        public Builder prompt(final PromptType prompt) {
            this.prompt = prompt;
            return this;
        }

        /**
         * A null or empty list means no resource parameters. An unparsable value throws
         * URISyntaxException before this.resources is touched.
         */
        public Builder resources (List<String> values) throws URISyntaxException {
            if(values == null || values.isEmpty()) {
                this.resources = null;
            } else {
                List<URI> resourcesList = new ArrayList<>();
                for (String value: values) {
                    resourcesList.add(new URI(value));
                }
                this.resources = resourcesList.toArray(new URI[0]);
            }
            return this;
        }

        public Builder usePkce(boolean usePkce) {
            this.usePkce = usePkce;
            return this;
        }

        public Builder snowflakeOverrideAuthorizationHeader(boolean snowflakeOverrideAuthorizationHeader) {
            this.snowflakeOverrideAuthorizationHeader = snowflakeOverrideAuthorizationHeader;
            return this;
        }

        public Builder useGlobalProxy(boolean useGlobalProxy) {
            this.useGlobalProxy = useGlobalProxy;
            return this;
        }

        public Builder proxy(ProxySettings proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder useAccessTokenCache(boolean useAccessTokenCache) {
            this.useAccessTokenCache = useAccessTokenCache;
            return this;
        }

        /**
         * Only these three fields are checked. Scope, secret and resources may be left unset.
         */
        public OAuth2Client build() throws DKUSecurityException {
            if (StringUtils.isBlank(authorizationEndpoint)) {
                throw new DKUSecurityException("Authorization endpoint cannot be blank");
            }
            if (StringUtils.isBlank(tokenEndpoint)) {
                throw new DKUSecurityException("Token endpoint cannot be blank");
            }
            if (StringUtils.isBlank(clientId)) {
                throw new DKUSecurityException("Client ID cannot be blank");
            }
            return new OAuth2Client(this);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.oauth");
}
