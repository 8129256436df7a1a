/*
 * Authenticates a request either as an internal call carrying a temporary API key or by a bearer
 * JWT access token. validate first asks the shared TemporaryAPIKeyService, and only when that
 * reports NotAuthenticatedException does it read the bearer token. It then builds a fresh
 * DefaultJWTProcessor whose key selector pulls keys from a static JWK set or a per-URI
 * RemoteJWKSet shared by all instances, and whose claims verifier checks times, issuer, audience
 * and scope. Token failures become UnauthorizedException with an AuthError name and are recorded,
 * together with the signature-stripped token, in the audit context, which the internal-call check
 * and claim verification also fill.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.jwt.LoggingResourceRetriever;
import com.daltetra.dip.util.HTTPClientBaseUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.ECKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKMatcher;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.RSAKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSetCache;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.BadJOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.SignedJWT;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.nimbusds.jwt.util.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Validates bearer access tokens (signed JWTs) against a static or remote JWK set.
 *
 * <p>Internal calls carrying a valid temporary API key are accepted without an access token.</p>
 */
public class OAuth2AuthMethod implements AuthMethod<QueryAPIKey> {
    /**
     * The number of seconds to allow for time inconsistency between different
     * machines.
     */
    public static final long CLOCK_SKEW = 5L;
    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    public static final String AUDIT_LOG_REF_JWT = "jwtAccessToken";
    public static final String AUDIT_LOG_AUTH_ERROR = "authErrorType";
    public static final String AUDIT_LOG_REF_JWT_CLIENT_ID = "jwtClientId";
    public static final String AUDIT_LOG_REF_JWT_SUB = "jwtSub";
    public static final String AUDIT_LOG_IS_INTERNAL_CALL = "isInternalCall";

    /**
     * Shared by every instance and guarded by synchronizing on the map itself in getRemoteJWKSet.
     * The first instance to request a URI fixes the JWKSetCache used for it, so a later instance
     * passing a different cache for the same URI reuses the earlier set.
     */
    private static final Map<String, RemoteJWKSet<SecurityContext>> globalJwkSetPerJwkUri = new HashMap<>();
    /**
     * One temporary key service for all instances, so a key minted through any instance's
     * getApiKeyForInternalCalls validates in every other instance.
     */
    private static final TemporaryAPIKeyService globalTemporaryAPIKeyService = new TemporaryAPIKeyService();

    private final String serviceId;
    private final OAuth2Config oauth2Config;
    /**
     * SimpleDateFormat is not thread-safe, so formatDate synchronizes on it before formatting.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Null when built through the public constructor; it only matters when this instance is the
     * first to create the remote set for its URI.
     */
    private final JWKSetCache jwkSetCache;

    public OAuth2AuthMethod(String serviceId, OAuth2Config oauth2Config) {
        this(serviceId, oauth2Config, null);
    }

    @VisibleForTesting
    protected OAuth2AuthMethod(String serviceId, OAuth2Config oAuth2Config, JWKSetCache jwkSetCache) {
        this.serviceId = serviceId;
        this.oauth2Config = oAuth2Config;
        this.jwkSetCache = jwkSetCache;
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        logger.debugV("OAuth2 configured, lets check first if it is an internal call using the internal API key");

        // The internal-key check runs before reading the bearer header, so an internal call
        // without any Authorization token still passes instead of failing with TOKEN_NOT_FOUND.
        if(isValidInternalCall(request)) {
            logger.debugV("The request is an internal call using a valid key");
            return;
        }
        logger.debugV("The request doesn't contain an API key, it's not an internal call.");

        logger.debugV("Let's now verify the access token");

        // A NotAuthenticatedException from here propagates without the audit error fields, since
        // only UnauthorizedException is caught below.
        String accessToken = getAccessToken(request);

        try {
            verifyAccessToken(serviceId, accessToken);
        } catch (UnauthorizedException e) {
            // Audit fields are written before rethrowing so the rejected request's error type and
            // a non-replayable copy of the token reach the audit context.
            AuditContextBase.addCustom(AUDIT_LOG_AUTH_ERROR, e.getType());
            AuditContextBase.addCustom(AUDIT_LOG_REF_JWT, makeAccessTokenSafeToLog(accessToken));
            throw e;
        }
    }

    /**
     * The flag is set to "false" up front so it is present even when validation throws. Only
     * NotAuthenticatedException means "not internal"; an UnauthorizedException from the key
     * service propagates and ends validation without trying the bearer token.
     */
    private boolean isValidInternalCall(HttpServletRequest request) throws UnauthorizedException {
        AuditContextBase.addCustom(AUDIT_LOG_IS_INTERNAL_CALL, "false");
        try {
            globalTemporaryAPIKeyService.validate(request);
            AuditContextBase.addCustom(AUDIT_LOG_IS_INTERNAL_CALL, "true");
            return true;
        } catch (NotAuthenticatedException e) {
            return false;
        }
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
        // Reuses the key the request already carries if it resolves; otherwise mints a new
        // temporary key.
        QueryAPIKey currentAPIKey = globalTemporaryAPIKeyService.getCurrentAPIKey(req);
        return currentAPIKey != null ? currentAPIKey : globalTemporaryAPIKeyService.getApiKeyForInternalCalls(req);
    }

    private String getAccessToken(HttpServletRequest request) throws NotAuthenticatedException {
        String accessToken;
        try {
            // Both a decoding failure and a missing header are reported as TOKEN_NOT_FOUND, so
            // callers cannot tell them apart by error type.
            accessToken = HTTPClientBaseUtils.decodeBearerAuth(request);
        } catch (DKUSecurityException e) {
            throw new NotAuthenticatedException(e.getMessage(), AuthError.TOKEN_NOT_FOUND.name());
        }
        if (accessToken == null)  {
            throw new NotAuthenticatedException("Access token not provided", AuthError.TOKEN_NOT_FOUND.name());
        }
        return accessToken;
    }

    /**
     * A new processor is built on every call, and the key source is resolved inside the selector
     * lambda, so configuration errors (bad static set, malformed URI) surface during processing as
     * DaltetraKeySourceException. The two project exception types are caught first so their own
     * AuthError is kept; the later catches assign fixed types.
     */
    private void verifyAccessToken(String serviceId, String accessToken) throws UnauthorizedException {
        try {
            // Create a JWT processor for the access tokens
            ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

            // Configure JWS key selector to filter only matching algorithms
            jwtProcessor.setJWSKeySelector(
                    (jwsHeader, securityContext) -> selectJWSKeys(getKeySource(), jwsHeader, securityContext)
            );

            // Verify the claims of the access token
            jwtProcessor.setJWTClaimsSetVerifier(
                    (jwtClaimsSet, securityContext) -> verifyClaims(serviceId, jwtClaimsSet)
            );
            // Process the token
            jwtProcessor.process(accessToken, null);

        } catch (BadAccessTokenException e) {
            throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
        } catch (DaltetraKeySourceException e) {
            throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
        } catch (ParseException e) {
            // Thrown when the string cannot be parsed as a JWT at all.
            throw new UnauthorizedException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT.name(), e);
        } catch (BadJOSEException e) {
            // Invalid signature
            throw new UnauthorizedException(e.getMessage(), AuthError.JWT_INVALID_SIGNATURE.name(), e);
        } catch (JOSEException e) {
            // Unsupported signature or encryption algorithm
            throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
        }
    }

    private List<Key> selectJWSKeys(JWKSource<SecurityContext> keySource, JWSHeader jwsHeader, SecurityContext securityContext) throws KeySourceException {
        // Rejects a missing algorithm and every family other than EC or RSA; for example an HS256
        // header is neither and fails with JWT_ALGO_NOT_SUPPORTED before any key is looked up.
        if ( jwsHeader.getAlgorithm() == null
            || (!JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm()) && !JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()))) {
            // Only support RSA and ECDSA algorithm family
            logger.warnV("The JWT algorithm %s is not supported. Only EC or RSA is supported currently", jwsHeader.getAlgorithm());
            throw new DaltetraKeySourceException("The JWT algorithm '"+ jwsHeader.getAlgorithm() + "' is not supported. Only EC or RSA is supported currently", AuthError.JWT_ALGO_NOT_SUPPORTED);
        }

        List<Key> keysFound;
        // With a kid, keys are matched by kid alone, not by algorithm; each match is converted to
        // a public key and any key that is neither EC nor RSA, or cannot be converted, is logged
        // and dropped.
        if (!StringUtils.isBlank(jwsHeader.getKeyID())) {
            //If key id present, get key from key source, that might check the kid against a cache if remote
            keysFound = keySource.get(new JWKSelector(new JWKMatcher.Builder().keyID(jwsHeader.getKeyID()).build()), null).stream()
                    .<Key>map(jwk -> {
                        try {
                            // Skipped keys map to null and are removed by the nonNull filter, so
                            // only usable public keys remain.
                            if (jwk instanceof ECKey) {
                                return ((ECKey) jwk).toECPublicKey();
                            } else if (jwk instanceof RSAKey) {
                                return ((RSAKey) jwk).toRSAPublicKey();
                            } else {
                                logger.warnV("The JWK found '%s' is neither a RSA or EC key, JWK instance of '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                                return null;
                            }
                        } catch (JOSEException e) {
                            logger.warnV("Could not get public key from key '%s' of type '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // An empty result, whether the kid is absent from the set or every match was dropped,
            // is reported as JWK_NOT_FOUND.
            if (keysFound.size() == 0) {
                logger.warnV("Couldn't find the JWK corresponding to kid %s in remote jwk set", jwsHeader.getKeyID());
                throw new DaltetraKeySourceException("Failed to find JWK for the following kid='" + jwsHeader.getKeyID() + "'", AuthError.JWK_NOT_FOUND);
            }
        } else {
            // no kid, select a compatible key for verification given the alg
            keysFound = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource).selectJWSKeys(jwsHeader, securityContext);

            if (keysFound.size() == 0) {
                logger.warnV("JWT has no KID and we couldn't find the JWK corresponding to the algorithm %s in remote jwk set", jwsHeader.getAlgorithm());
                throw new DaltetraKeySourceException("Failed to find JWK for the following alg='" + jwsHeader.getAlgorithm() + "'", AuthError.JWK_NOT_FOUND);
            }
        }
        return keysFound;
    }

    private JWKSource<SecurityContext> getKeySource() throws DaltetraKeySourceException {
        // Any format other than STATIC_JWKS falls through to the remote URI. A new ImmutableJWKSet
        // is built on each key selection, so a malformed static set fails every request with
        // JWKS_SET_INVALID_FORMAT.
        switch (oauth2Config.keysFormat) {
            case STATIC_JWKS:
                try {
                    return new ImmutableJWKSet<>(oauth2Config.getJWKSet());
                } catch (ParseException e) {
                    logger.errorV("Invalid JWKs Set format '%s'", oauth2Config.jwksSet);
                    throw new DaltetraKeySourceException("Invalid JWKs Set format '" + oauth2Config.jwksSet + "'",  AuthError.JWKS_SET_INVALID_FORMAT, e);
                }
            default:
                return getRemoteJWKSet(oauth2Config.jwksUri);
        }
    }

    private RemoteJWKSet<SecurityContext> getRemoteJWKSet(String jwksUri) throws DaltetraKeySourceException {
        // The lock makes the check-then-put on the plain HashMap atomic across concurrent
        // requests.
        synchronized (globalJwkSetPerJwkUri) {
            if (!globalJwkSetPerJwkUri.containsKey(jwksUri)) {
                try {
                    // One remote JWK set per URI, shared for the lifetime of the JVM and never cleaned up
                    globalJwkSetPerJwkUri.put(jwksUri, new RemoteJWKSet<>(
                            new URL(jwksUri),
                            new LoggingResourceRetriever(), jwkSetCache)
                    );
                } catch (MalformedURLException e) {
                    // Nothing is stored for a malformed URI, so each later request retries the URL
                    // parse and fails again.
                    logger.errorV("Malformed JWKs URI '%s'", jwksUri);
                    throw new DaltetraKeySourceException("Malformed JWKs URI '"+ jwksUri +"'",  AuthError.JWKS_SET_INVALID_FORMAT, e);
                }
            }
            return globalJwkSetPerJwkUri.get(jwksUri);
        }
    }

    /**
     * auditLogJWT runs first so the client id and subject are recorded even when a later check
     * rejects the token. Checks run in order expiry, issue time, not-before, issuer, audience,
     * scope, and the first failure decides the AuthError.
     */
    private void verifyClaims(String serviceId, JWTClaimsSet jwtClaimsSet) throws BadAccessTokenException {
        try {
            auditLogJWT(serviceId, jwtClaimsSet);

            if (jwtClaimsSet.getExpirationTime() == null) {
                logger.debugV("The token has no expiration time");
                throw new BadAccessTokenException("No expired time in access token", AuthError.JWT_NO_EXPIRED_TIME);
            }
            Date now = new Date();

            // The skew extends the expiry: with exp at 12:00:00 a check at 12:00:04 passes because
            // exp plus 5 s is still after now, while at 12:00:06 it fails with JWT_EXPIRED.
            if (!DateUtils.isAfter(jwtClaimsSet.getExpirationTime(), now, CLOCK_SKEW)) {
                logger.debugV("The token has an expiration time '%s' + %s sec < now(%s)", formatDate(jwtClaimsSet.getExpirationTime()), CLOCK_SKEW, formatDate(now));
                throw new BadAccessTokenException("Expired access token", AuthError.JWT_EXPIRED);
            }

            if (jwtClaimsSet.getIssueTime() != null) {
                // An issue time slightly in the future is tolerated: iat = now + 4 s passes, iat =
                // now + 6 s fails with JWT_IAT_INVALID. A missing iat skips the check.
                if (!DateUtils.isBefore(jwtClaimsSet.getIssueTime(), now, CLOCK_SKEW)) {
                    logger.debugV("The token has an issuer time '%s' - %s sec > now(%s)", formatDate(jwtClaimsSet.getIssueTime()), CLOCK_SKEW, formatDate(now));
                    throw new BadAccessTokenException("Invalid IAT for access token", AuthError.JWT_IAT_INVALID);
                }
            }

            if (jwtClaimsSet.getNotBeforeTime() != null) {
                // Same tolerance as for iat, applied to nbf when present; nbf = now + 6 s fails
                // with JWT_NBT_INVALID.
                if (!DateUtils.isBefore(jwtClaimsSet.getNotBeforeTime(), now, CLOCK_SKEW)) {
                    logger.debugV("The token is marked to be not consumed before time '%s' - %s sec < now(%s)", formatDate(jwtClaimsSet.getNotBeforeTime()), CLOCK_SKEW, formatDate(now));
                    throw new BadAccessTokenException("Invalid NBT for access token", AuthError.JWT_NBT_INVALID);
                }
            }

            // The token's iss must equal the configured issuer exactly; a token without iss fails
            // here.
            if (!oauth2Config.issuer.equals(jwtClaimsSet.getIssuer())) {
                logger.debugV("Invalid issuer '%s', expecting '%s'", jwtClaimsSet.getIssuer(), oauth2Config.issuer);
                throw new BadAccessTokenException("Invalid issuer '" + jwtClaimsSet.getIssuer() + "', expecting '" + oauth2Config.issuer + "'", AuthError.JWT_INVALID_ISSUER);
            }
            // Enforced only when an audience is configured; the token must list that exact value
            // among its aud values.
            if (!StringUtils.isBlank(oauth2Config.audience) && !jwtClaimsSet.getAudience().contains(oauth2Config.audience)) {
                logger.debugV("Invalid audiences '%s', expecting '%s'", String.join(",", jwtClaimsSet.getAudience()), oauth2Config.audience);
                throw new BadAccessTokenException("Invalid audiences '"+ String.join(",", jwtClaimsSet.getAudience()) + "', expecting '" + oauth2Config.audience + "'", AuthError.JWT_INVALID_AUDIENCE);
            }

            if (!StringUtils.isBlank(oauth2Config.scope)) {
                // The claim name defaults to "scope" when no key is configured.
                final String scopeClaim = StringUtils.defaultIfBlank(oauth2Config.scopeClaimKey, "scope");
                jwtClaimsSet.getClaim(scopeClaim);
                final List<String> currentScopes;

                switch (oauth2Config.scopeClaimFormat) {
                    case ARRAY:
                        // In ARRAY mode a claim that is not a string array throws ParseException,
                        // reported as TOKEN_INVALID_FORMAT below.
                        currentScopes = Optional.ofNullable(jwtClaimsSet.getStringArrayClaim(scopeClaim)).map(scopes -> Stream.of(scopes).collect(Collectors.toList())).orElse(new ArrayList<>());
                        break;
                    default:
                        // The default format is one space-separated string: "read write" gives
                        // [read, write], so a required scope "write" passes. An empty string gives
                        // [""], which is not empty and fails as JWT_OAUTH2_INVALID_SCOPE rather
                        // than JWT_NO_SCOPE.
                        currentScopes = Optional.ofNullable(jwtClaimsSet.getStringClaim(scopeClaim)).map(scopes -> Arrays.asList(scopes.split(" "))).orElse(new ArrayList<>());
                }

                // Only a missing claim yields an empty list here.
                if (currentScopes.size() == 0) {
                    logger.debugV("No scope present in the access token, expecting scope '%s'", oauth2Config.scope);
                    throw new BadAccessTokenException("No scope found", AuthError.JWT_NO_SCOPE);
                }
                if (!currentScopes.contains(oauth2Config.scope)) {
                    logger.debugV("Invalid scopes '%s', doesn't contain '%s'", currentScopes, oauth2Config.scope);
                    throw new BadAccessTokenException("Invalid scopes '" + currentScopes + "', doesn't contain '" + oauth2Config.scope + "'", AuthError.JWT_OAUTH2_INVALID_SCOPE);
                }
            } else {
                // Logged at info level on every accepted request for a service without a scope
                // requirement.
                logger.infoV("No scope requirement defined for this API %s", serviceId);
            }

        } catch (ParseException e) {
            // Parse errors from the claim getters are turned into the token-format error so the
            // processor reports them like other claim failures.
            throw new BadAccessTokenException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT, e);
        }
    }

    private String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Only records audit data and never rejects: an absent or unreadable client id claim is just
     * logged.
     */
    private void auditLogJWT(String serviceId, JWTClaimsSet jwtClaimsSet) {
        if (oauth2Config.clientIdClaimKey != null) {
            try {
                final String clientId = jwtClaimsSet.getStringClaim(oauth2Config.clientIdClaimKey);

                if (clientId == null) {
                    logger.warnV("Client ID not defined in the access token claims", oauth2Config.clientIdClaimKey);
                } else {
                    AuditContextBase.addCustom(AUDIT_LOG_REF_JWT_CLIENT_ID, clientId);
                }
            } catch (ParseException e) {
                logger.warnV("Couldn't not read the client id claim '%s' from the access token", oauth2Config.clientIdClaimKey, e);
            }
        } else {
            logger.warnV("The client ID claim is not setup for service '%s'. We recommend setting up the client ID claim key to help you troubleshoot any authorization issue.", serviceId);
        }

        // audit log sub claim as well
        final String sub = jwtClaimsSet.getSubject();
        if (sub != null) {
            AuditContextBase.addCustom(AUDIT_LOG_REF_JWT_SUB, sub);
        }
    }

    @VisibleForTesting
    static String makeAccessTokenSafeToLog(String accessToken) {
        try {
            SignedJWT jwt = SignedJWT.parse(accessToken);

            return jwt.getHeader().toBase64URL() + "." + jwt.getPayload().toBase64URL() + ".STRIP_SIGNATURE_FOR_SAFETY";
        } catch (ParseException e) {
            logger.debug("Access token not a JWT, not printing it for safety reason.");
            return "";
        }
    }
}
