/*
 * Builds claim checks for the Nimbus JWT processor as lambdas, to be chained in a
 * JWTClaimsSetVerifierMulti in the order they should run. Each check reads one claim and throws a
 * BadTokenException whose JWTError code tells the caller why the token was refused. The three time
 * checks read the clock at every call and widen the allowed window by the same skew, which
 * skewMillis gives in milliseconds.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Checks of the standard claims of a token, each refusing it with a BadTokenException. Times are
 * compared with a tolerance of MAX_CLOCK_SKEW_SECONDS.
 */
public class JWTClaimsSetVerifierFactory {
    /**
     * In seconds: with exp at 1,000,000 ms, the token is still accepted at now = 1,060,000 ms and
     * refused from 1,060,001 ms.
     */
    public static final long MAX_CLOCK_SKEW_SECONDS = 60;

    private JWTClaimsSetVerifierFactory() {}

    /**
     * Runs each added check in turn.
     */
    public static class JWTClaimsSetVerifierMulti implements JWTClaimsSetVerifier<SecurityContext> {
        /**
         * Checks run in the order they were added, and the first throw ends the loop, so later
         * checks never see a refused token; with no check added, verify accepts every claims set.
         */
        private final List<JWTClaimsSetVerifier<SecurityContext>> verifiers = new ArrayList<>();

        /**
         * Returns this so that calls can be chained; adding the same verifier twice makes it run
         * twice.
         */
        public JWTClaimsSetVerifierMulti add(JWTClaimsSetVerifier<SecurityContext> verifier) {
            verifiers.add(verifier);
            return this;
        }

        @Override
        public void verify(JWTClaimsSet claimsSet, SecurityContext context) throws BadJWTException {
            for (JWTClaimsSetVerifier<SecurityContext> verifier : verifiers) {
                verifier.verify(claimsSet, context);
            }
        }
    }

    public static JWTClaimsSetVerifierMulti createJwtClaimsSetVerifierMulti() {
        return new JWTClaimsSetVerifierMulti();
    }

    private static long skewMillis() {
        return MAX_CLOCK_SKEW_SECONDS * 1000;
    }

    /**
     * The token must have an expiration time, not passed.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createExpVerifier() {
        return (claims, context) -> {
            Date exp = claims.getExpirationTime();
            // A token without exp is refused under the expired code rather than let through.
            if (exp == null) {
                throw new BadTokenException(JWTError.ERR_JWT_EXPIRED, "JWT has no expiration time");
            }
            if (exp.getTime() + skewMillis() < System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_EXPIRED, "JWT expired at " + exp);
            }
        };
    }

    /**
     * A token's issue time, when it has one, must not be in the future.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createIssueAtTimeVerifier() {
        return (claims, context) -> {
            Date iat = claims.getIssueTime();
            // An absent iat is accepted; a present one is refused only when it is more than the
            // skew ahead of now.
            if (iat != null && iat.getTime() - skewMillis() > System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_ISSUED_IN_FUTURE, "JWT issued in the future, at " + iat);
            }
        };
    }

    /**
     * A token's not-before time, when it has one, must be passed.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createNotBeforeTimeVerifier() {
        return (claims, context) -> {
            Date nbf = claims.getNotBeforeTime();
            if (nbf != null && nbf.getTime() - skewMillis() > System.currentTimeMillis()) {
                throw new BadTokenException(JWTError.ERR_JWT_NOT_YET_VALID, "JWT not valid before " + nbf);
            }
        };
    }

    public static JWTClaimsSetVerifier<SecurityContext> createIssuerVerifier(String expectedIssuer) {
        return (claims, context) -> {
            // With Objects.equals, a null expected issuer matches only a token that has no issuer;
            // any other difference, including case, refuses the token.
            if (!Objects.equals(expectedIssuer, claims.getIssuer())) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_ISSUER, "JWT issuer '" + claims.getIssuer() + "' is not the expected '" + expectedIssuer + "'");
            }
        };
    }

    /**
     * The expected audience must be one of the token's audiences.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createAudienceVerifier(String expectedAudience) {
        return (claims, context) -> {
            List<String> audience = claims.getAudience();
            // A token with several audiences passes when any one entry equals the expected one
            // exactly; a null audience list is refused.
            if (audience == null || !audience.contains(expectedAudience)) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_AUDIENCE, "JWT audience " + audience + " does not include '" + expectedAudience + "'");
            }
        };
    }
}
