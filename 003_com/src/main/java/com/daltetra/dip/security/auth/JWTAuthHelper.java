/*
 * Static helpers for JWT validation: verifyClaims checks time, issuer, audience and scope claims
 * against an AbstractJWTAuthSettings and reports each failure as a JWTAuthException with a
 * distinct AuthError, while selectJWSKeys picks public verification keys from a JWK source, by kid
 * when present and by algorithm otherwise, and reports failures as JWTAuthKeySourceException.
 * getSSLSocketFactoryWithNoSSLCheck builds a socket factory that accepts any server certificate.
 * The class holds no state beyond constants and the logger.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.ECKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKMatcher;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.RSAKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.util.DateUtils;

import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

public final class JWTAuthHelper {

    /**
     * Tolerance applied to the exp, iat and nbf checks, in seconds.
     */
    public final static long CLOCK_SKEW = 5; // seconds

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.jwt");

    private JWTAuthHelper() {
    }

    /**
     * Verify a {@link JWTClaimsSet} against a {@link AbstractJWTAuthSettings}
     * Does not verify signing or JWT decoding
     * @param authConfig the parameters to verify the JWT claims
     * @param jwtClaimsSet the validated claims set
     */
    public static void verifyClaims(AbstractJWTAuthSettings authConfig, JWTClaimsSet jwtClaimsSet) throws JWTAuthException {
        try {
            // An expiration claim is mandatory; iat and nbf below are checked only when present.
            if (jwtClaimsSet.getExpirationTime() == null) {
                logger.debugV("The token has no expiration time");
                throw new JWTAuthException("No expired time in access token", AuthError.JWT_NO_EXPIRED_TIME);
            }

            Date now = new Date();
            // Accepted while exp is later than now minus the skew. Example: exp at 12:00:00 is
            // still accepted at 12:00:04 but rejected at 12:00:05, since the comparison is strict.
            if (!DateUtils.isAfter(jwtClaimsSet.getExpirationTime(), now, CLOCK_SKEW)) {
                logger.debugV("The token has an expiration time '%s' + %s sec < now(%s)", formatDate(jwtClaimsSet.getExpirationTime()), formatDate(now), CLOCK_SKEW);
                throw new JWTAuthException("Expired access token", AuthError.JWT_EXPIRED);
            }


            // iat must be earlier than now plus the skew, so a token issued up to just under 5
            // seconds in the future still passes; one issued 6 seconds ahead is rejected.
            if (jwtClaimsSet.getIssueTime() != null &&  !DateUtils.isBefore(jwtClaimsSet.getIssueTime(), now, CLOCK_SKEW)) {
                logger.debugV("The token has an issuer time '%s' - %s sec > now(%s)", formatDate(jwtClaimsSet.getIssueTime()), formatDate(now), CLOCK_SKEW);
                throw new JWTAuthException("Invalid IAT for access token", AuthError.JWT_IAT_INVALID);
            }

            // Same rule for nbf: the token is rejected only if nbf lies 5 seconds or more after
            // now.
            if (jwtClaimsSet.getNotBeforeTime() != null && !DateUtils.isBefore(jwtClaimsSet.getNotBeforeTime(), now, CLOCK_SKEW)) {
                logger.debugV("The token is marked to be not consumed before time '%s' - %s sec < now(%s)", formatDate(jwtClaimsSet.getNotBeforeTime()), formatDate(now), CLOCK_SKEW);
                throw new JWTAuthException("Invalid NBT for access token", AuthError.JWT_NBT_INVALID);
            }

            // Exact, case-sensitive comparison; the configured issuer must be non-null, and a
            // token without an iss claim fails here.
            if (!authConfig.issuer.equals(jwtClaimsSet.getIssuer())) {
                logger.debugV("Invalid issuer '%s', expecting '%s'", jwtClaimsSet.getIssuer(), authConfig.issuer);
                throw new JWTAuthException("Invalid issuer '" + jwtClaimsSet.getIssuer() + "', expecting '" + authConfig.issuer + "'", AuthError.JWT_INVALID_ISSUER);
            }

            // Skipped when no audience is configured; otherwise one of the token's audience
            // entries must equal it exactly.
            if (!StringUtils.isBlank(authConfig.audience) && !jwtClaimsSet.getAudience().contains(authConfig.audience)) {
                logger.debugV("Invalid audiences '%s', expecting '%s'", String.join(",", jwtClaimsSet.getAudience()), authConfig.audience);
                throw new JWTAuthException("Invalid audiences '" + String.join(",", jwtClaimsSet.getAudience()) + "', expecting '" + authConfig.audience + "'", AuthError.JWT_INVALID_AUDIENCE);
            }

            if (!StringUtils.isBlank(authConfig.scope)) {
                List<String> currentScopes;
                // A blank claim key falls back to "scope"; a claim of the wrong type makes the
                // getter throw ParseException, reported below as TOKEN_INVALID_FORMAT.
                String scopeClaim = StringUtils.defaultIfBlank(authConfig.scopeClaimKey, "scope");
                switch (authConfig.scopeClaimFormat) {
                    case ARRAY -> currentScopes = Optional.ofNullable(jwtClaimsSet.getStringArrayClaim(scopeClaim)).map(Arrays::asList).orElse(new ArrayList<>());
                    // STRING format splits on single spaces: "read write" gives [read, write],
                    // while an empty string gives [""], which is not empty and so fails the
                    // contains check rather than the no-scope check.
                    default -> currentScopes = Optional.ofNullable(jwtClaimsSet.getStringClaim(scopeClaim)).map(scopes -> Arrays.asList(scopes.split(" "))).orElse(new ArrayList<>());
                }

                // A missing claim yields an empty list and JWT_NO_SCOPE; a present claim without
                // the configured scope yields JWT_OAUTH2_INVALID_SCOPE.
                if (currentScopes.isEmpty()) {
                    logger.debugV("No scope present in the access token, expecting scope '%s'", authConfig.scope);
                    throw new JWTAuthException("No scope found", AuthError.JWT_NO_SCOPE);
                } else if (!currentScopes.contains(authConfig.scope)) {
                    logger.debugV("Invalid scopes '%s', doesn't contain '%s'", currentScopes, authConfig.scope);
                    throw new JWTAuthException("Invalid scopes '" + currentScopes + "', doesn't contain '" + authConfig.scope + "'", AuthError.JWT_OAUTH2_INVALID_SCOPE);
                }
            } else {
                // Logged at info level on every call when no scope is configured.
                logger.infoV("No scope requirement defined");
            }
        } catch (ParseException e) {
            // Any claim parse failure in the block becomes TOKEN_INVALID_FORMAT with the original
            // exception kept as cause.
            throw new JWTAuthException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT, e);
        }
    }

    /**
     * Selects the verification keys like {@link JWSVerificationKeySelector},
     * with more precise error messages
     */
    public static List<Key> selectJWSKeys(JWKSource<SecurityContext> keySource, JWSHeader jwsHeader, SecurityContext context, DKULogger logger) throws KeySourceException {
        // only support RSA or EC
        if (jwsHeader.getAlgorithm() == null || !(JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm()) || JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()))) {
            // Rejects a missing algorithm or any family other than EC or RSA before the key source
            // is queried; the logger used here is the parameter, which hides the class logger.
            logger.warnV("The JWT algorithm %s is not supported. Only EC or RSA is supported currently", jwsHeader.getAlgorithm());
            throw new JWTAuthKeySourceException("The JWT algorithm '" + jwsHeader.getAlgorithm() + "' is not supported. Only EC or RSA is supported currently", AuthError.JWT_ALGO_NOT_SUPPORTED);
        }

        List<Key> keysFound;
        // With a kid, keys are matched on kid alone through a null context, whatever the header
        // algorithm; without one, selection falls back to algorithm matching.
        if (!StringUtils.isBlank(jwsHeader.getKeyID())) {
            // get the jwk key directly using the kid to find it in the key source
            keysFound = keySource
                    .get(new JWKSelector(new JWKMatcher.Builder().keyID(jwsHeader.getKeyID()).build()), null)
                    .stream()
                    .<Key>map(jwk -> {
                        // Each matched JWK becomes its public key; keys of other types and keys
                        // whose conversion throws JOSEException are logged and mapped to null,
                        // which the filter then drops.
                        try {
                            if (jwk instanceof ECKey) {
                                return ((ECKey) jwk).toECPublicKey();
                            } else if (jwk instanceof RSAKey) {
                                return ((RSAKey) jwk).toRSAPublicKey();
                            } else {
                                logger.warnV("The JWK found \'%s\' is neither a RSA or EC key, JWK instance of \'%s\'. We skip this key", jwk.toJSONString(), jwk.getClass());
                                return null;
                            }
                        } catch (JOSEException e) {
                            logger.warnV("Could not get public key from key \'%s\' of type \'%s\'. We skip this key", jwk.toJSONString(), jwk.getClass());
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .toList();

            // Empty covers both no JWK with this kid and every match being skipped above.
            if (keysFound.isEmpty()) {
                logger.warnV("Couldn't find the JWK corresponding to kid %s in remote jwk set", jwsHeader.getKeyID());
                throw new JWTAuthKeySourceException("Failed to find JWK for the following kid=" + "'" + jwsHeader.getKeyID() + "'", AuthError.JWK_NOT_FOUND);
            }
        } else {
            // find keys based on alg
            keysFound = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource).selectJWSKeys(jwsHeader, context);
            // Delegates to the library selector, which matches keys by the header algorithm using
            // the supplied context.
            if (keysFound.isEmpty()) {
                logger.warnV("JWT has no KID and we couldn't find the JWK corresponding to the algorithm %s in remote jwk set", jwsHeader.getAlgorithm());
                throw new JWTAuthKeySourceException("Failed to find JWK for the following alg=" + "'" + jwsHeader.getAlgorithm() + "'", AuthError.JWK_NOT_FOUND);
            }
        }

        // Never empty: both branches throw JWK_NOT_FOUND rather than return no keys.
        return keysFound;
    }

    public static SSLSocketFactory getSSLSocketFactoryWithNoSSLCheck() {
        try {
            // Both check methods return without throwing, so every client and server chain is
            // accepted, and no accepted issuers are advertised.
            TrustManager[] trustAllManagers = new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            logger.warn("Could not create a SSL socket factory, continuing with SSL validation on", e);
            // Returns null instead of throwing; the caller has to handle null, and the log message
            // states that SSL validation stays on in that case.
            return null;
        }
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe; output uses
     * the JVM default time zone, with milliseconds and a numeric offset.
     */
    private static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }
}
