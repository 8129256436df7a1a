package com.daltetra.dip.security.sso;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.jwt.BadTokenException;
import com.daltetra.dip.security.jwt.JWTClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.JWTError;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.jwt.OpenIDClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.ProxyResourceRetriever;
import com.daltetra.dip.security.jwt.RemoteJWKException;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.BadJOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWT;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ResponseType;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.Scope;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.Secret;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.ClientID;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.State;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Nonce;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Prompt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Various methods to initiate the Single Sign-On flow with the OpenID.
 */
public class OpenIDHelper {

    private final static DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    private final SSOSettings ssoSettings;
    private final JwtVerificationService jwtVerificationService;
    private final PasswordEncryptionService symetricCryptoService;
    private final ProxySettings proxySettings;
    
    /**
     * Cached JWK set, reused across logins as long as the JWKS URL and the proxy choice stay the
     * same.
     */
    private RemoteJWKSet<SecurityContext> remoteJwkSet;

    /**
     * Whether the tokens received at login are kept as user secrets. This login flow keeps none
     * (it only reads the ID token), so there is never an OIDC secret to reveal.
     */
    public static boolean isOIDCStoreTokensEnabled() {
        return false;
    }

    /** No user secret comes from this login flow, see isOIDCStoreTokensEnabled. */
    public static boolean isOIDCSecret(String secretName) {
        return false;
    }

    public OpenIDHelper(SSOSettings ssoSettings,
                        JwtVerificationService jwtVerificationService,
                        PasswordEncryptionService symetricCryptoService,
                        ProxySettings proxySettings) {
        this.ssoSettings = ssoSettings;
        this.jwtVerificationService = jwtVerificationService;
        this.symetricCryptoService = symetricCryptoService;
        this.proxySettings = proxySettings;
    }

    /**
     * Builds the authorization-code request URL. The returned state must be passed back to
     * getLogin, where it is checked as the ID token nonce. With PKCE, a new code verifier is made
     * for the request and returned beside the URL, to be sent with the code exchange; else null.
     */
    public Pair<SSORedirectURL, String> getRedirectURL(String oidcClientURL) throws URISyntaxException {
        String scope = ssoSettings.openIDParams.scope;
        // Scopes are split on single spaces: "profile email" becomes "openid profile email", while
        // a scope already listing openid is left as is.
        if (!Arrays.asList(scope.split(" ")).contains("openid")) {
            // Ensure that the scope at least contains openid
            scope = "openid " + scope;
        }

        // One random UUID serves as both state and nonce, so the caller keeps a single value for
        // both checks.
        String state = UUID.randomUUID().toString();
        // This redirect URI must equal the one that getLogin sends with the code grant, or the
        // token endpoint can reject the exchange.
        AuthenticationRequest.Builder requestBuilder =
            new AuthenticationRequest.Builder(
                new ResponseType("code"),
                new Scope(scope.split(" ")),
                new ClientID(ssoSettings.openIDParams.clientId),
                new URI(oidcClientURL + "/login/openid-redirect-uri/"))
                .endpointURI(new URI(ssoSettings.openIDParams.authorizationEndpoint))
                .state(new State(state))
                // The state is reused as nonce
                .nonce(new Nonce(state))
                // Always prompt the user for credentials
                .prompt(new Prompt("login"));
        CodeVerifier codeVerifier = null;
        if (isPKCEEnabled()) {
            codeVerifier = new CodeVerifier();
            requestBuilder.codeChallenge(codeVerifier, CodeChallengeMethod.S256);
        }
        AuthenticationRequest request = requestBuilder.build();

        return new Pair<>(new SSORedirectURL(request.toURI().toString(), state), codeVerifier == null ? null : codeVerifier.getValue());
    }

    public boolean isPKCEEnabled() {
        return ssoSettings.openIDParams.usePKCE;
    }

    /**
     * The identity of the user the provider signed in: the login from the verified ID token (see
     * getLogin). The code verifier is the one made with the redirect URL, null without PKCE.
     */
    public UserIdentity getUserIdentity(AuthCtx authCtx, String code, String state, String oidcClientURL, @Nullable String codeVerifier)
            throws URISyntaxException, CodedException, MalformedURLException, ParseException {
        return new UserIdentity(UserSourceType.LOCAL_NO_AUTH, getLogin(authCtx, code, state, oidcClientURL, codeVerifier));
    }

    public String getLogin(String code, String state, String oidcClientURL)
            throws URISyntaxException, CodedException, MalformedURLException, ParseException {
        return getLogin(null, code, state, oidcClientURL, null);
    }

    /**
     * Exchanges the code for tokens, verifies the ID token with state as the expected nonce, and
     * returns the configured claim. If that claim is blank, it falls back to "sub".
     */
    private String getLogin(@Nullable AuthCtx authCtx, String code, String state, String oidcClientURL, @Nullable String codeVerifier)
            throws URISyntaxException, CodedException, MalformedURLException, ParseException {

        SSOSettings.OpenIDParams openIDParams = ssoSettings.openIDParams;

        // Construct the code grant from the code obtained from the authz endpoint
        // and the original callback URI used at the authz endpoint
        AuthorizationCodeGrant authorizationCodeGrant = new AuthorizationCodeGrant(
                new AuthorizationCode(code),
                new URI(oidcClientURL + "/login/openid-redirect-uri/"),
                codeVerifier == null ? null : new CodeVerifier(codeVerifier));

        ClientAuthentication clientAuth;
        // Any method other than CLIENT_SECRET_POST uses HTTP Basic client authentication. No user
        // is logged in yet, so the secret is read with the caller's access context, if any.
        switch (openIDParams.tokenEndpointAuthMethod) {
            case CLIENT_SECRET_POST:
                clientAuth = new ClientSecretPost(new ClientID(openIDParams.clientId),
                        new Secret(openIDParams.getClientSecretDecrypted(authCtx, symetricCryptoService)));
                break;
            default:
                clientAuth = new ClientSecretBasic(new ClientID(openIDParams.clientId),
                        new Secret(openIDParams.getClientSecretDecrypted(authCtx, symetricCryptoService)));
                break;
        }

        OIDCTokenResponse oidcTokenResponse;
        try {
            // The token endpoint
            TokenRequest tokenRequest = new TokenRequest(URI.create(openIDParams.tokenEndpoint), clientAuth, authorizationCodeGrant);
            logger.debugV("Send token request to IDP token endpoint %s, with auth method %s and useGlobalProxy=%s", openIDParams.tokenEndpoint, openIDParams.tokenEndpointAuthMethod, openIDParams.useGlobalProxy);
            oidcTokenResponse = getTokens(tokenRequest);
        } catch (Exception e) {
            logger.errorV(e, "Couldn't exchange the authorisation code for an ID token.");
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE,
                    "Couldn't exchange the authorization code. Please contact your administrator.", e);
        }

        // Load the JWK set for signature verification.
        RemoteJWKSet<SecurityContext> remoteJWKSet = getRemoteJWKSet(new URL(openIDParams.jwksUri),
                openIDParams.useGlobalProxy);
        // Any verification failure becomes ERR_OPENID_IDP_INVALID_ID_TOKEN for the caller.
        try {
            verifyIDToken(oidcTokenResponse.getOIDCTokens().getIDToken(), openIDParams, remoteJWKSet, state);
        } catch (UnauthorizedException e) {
            logger.errorV(e, "Received an invalid ID Token '%s'", oidcTokenResponse.getOIDCTokens().getIDTokenString());
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_INVALID_ID_TOKEN,
                    "Invalid ID Token. Please contact your administrator.", e);
        }

        // Guarded so that the claims are serialized to JSON only when info logging is on.
        if (logger.isInfoEnabled()) {
            logger.info("ID Token validated successfully. The user claims are : \n" +
                    JSON.pretty(oidcTokenResponse.getOIDCTokens().getIDToken().getJWTClaimsSet().toJSONObject()));
        }

        // getStringClaim throws ParseException when the claim exists but is not a string, and that
        // exception propagates to the caller.
        String openidLogin = oidcTokenResponse.getOIDCTokens().getIDToken().getJWTClaimsSet().getStringClaim(openIDParams.claimKeyIdentifier);
        if (StringUtils.isBlank(openidLogin)) {
            logger.warn("The claim '" + openIDParams.claimKeyIdentifier + "' is blank, use 'sub' instead.");
            openidLogin = oidcTokenResponse.getOIDCTokens().getIDToken().getJWTClaimsSet().getSubject();
        }
        return openidLogin;
    }

    /**
     * Do the exchange of the code obtained on the authorization endpoint to an access token
     * request and validate the Oauth2 response. An ID token is included in the response.
     */
    private OIDCTokenResponse getTokens(TokenRequest tokenRequest)
            throws IOException, com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException, DKUSecurityException {

        // Send request
        HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
        // The proxy is applied only when useGlobalProxy is set; the JWK fetch in getLogin uses the
        // same flag.
        if (ssoSettings.openIDParams.useGlobalProxy) {
            ProxyUtils.applyProxySettings(proxySettings, httpRequest);
        }
        HTTPResponse httpResponse = httpRequest.send();
        OIDCTokenResponse response = OIDCTokenResponse.parse(httpResponse);
        if (logger.isTraceEnabled()) {
            logger.trace("Got tokens response (success=" + response.indicatesSuccess() + ")");
        }

        // An error response becomes an exception that carries the provider's JSON error body.
        if (!response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new DKUSecurityException("Failed to acquire a successful OAuth2 token response: " + errorResponse.toJSONObject().toJSONString());
        }

        return response.toSuccessResponse();
    }

    private void verifyIDToken(JWT idToken, SSOSettings.OpenIDParams openIDParams, RemoteJWKSet<SecurityContext> remoteJWKSet, String nonce) throws UnauthorizedException  {
        // Create a JWT processor for the ID token
        try {
            // Signing keys are picked from the remote JWK set through the key selector; the claim
            // verifiers below also check the nonce against the login state.
            ConfigurableJWTProcessor<SecurityContext> jwtProcessor =  new DefaultJWTProcessor();
            // Set key selector
            jwtProcessor.setJWSKeySelector(jwtVerificationService.selectKeysFromKidOrAlg(remoteJWKSet));

            // Set exp, iat, nbf, iss, aud and nonce claims verifiers
            jwtProcessor.setJWTClaimsSetVerifier(JWTClaimsSetVerifierFactory.createJwtClaimsSetVerifierMulti()
                    .add(JWTClaimsSetVerifierFactory.createExpVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssueAtTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createNotBeforeTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssuerVerifier(openIDParams.issuer))
                    .add(JWTClaimsSetVerifierFactory.createAudienceVerifier(openIDParams.clientId))
                    .add(OpenIDClaimsSetVerifierFactory.createNonceVerifier(nonce)));

            // Verify
            jwtProcessor.process(idToken, null);

        } catch (BadTokenException e) {
            // Coded token and JWK errors keep their own codes, other failures from the library map
            // to ERR_JWT_INVALID_SIGNATURE, and any remaining JOSE error maps to UNKNOWN.
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (RemoteJWKException e) {
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (BadJOSEException e) {
            throw new UnauthorizedException(e.getMessage(), JWTError.ERR_JWT_INVALID_SIGNATURE.name(), e);
        } catch (JOSEException e) {
            throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
        }
    }

    /**
     * The set is rebuilt when none is cached, when the URL differs or when the proxy flag differs.
     * The cast holds because every cached set is built here with a ProxyResourceRetriever.
     */
    private RemoteJWKSet<SecurityContext> getRemoteJWKSet(URL jwksUri, boolean useProxy) {
        // Keep a remote jwkset instance in cache, recreate one if jwksUri or useProxy are different.
        if (remoteJwkSet == null
                || !remoteJwkSet.getJWKSetURL().equals(jwksUri)
                || ((ProxyResourceRetriever)remoteJwkSet.getResourceRetriever()).isUsingProxy() != useProxy)
             {
            remoteJwkSet = new RemoteJWKSet<>(jwksUri, new ProxyResourceRetriever(proxySettings, useProxy));
        }
        return remoteJwkSet;
    }
}
