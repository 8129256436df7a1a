package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;

/**
 * Checks of the claims that OpenID Connect adds to ID tokens.
 */
public class OpenIDClaimsSetVerifierFactory {
    private OpenIDClaimsSetVerifierFactory() {}

    /**
     * The token's nonce must be the one sent in the authentication request.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createNonceVerifier(String expectedNonce) {
        return (claims, context) -> {
            String nonce;
            try {
                nonce = claims.getStringClaim("nonce");
            } catch (ParseException e) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_NONCE, "JWT nonce is not a string");
            }
            if (expectedNonce == null || !expectedNonce.equals(nonce)) {
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_NONCE, "JWT nonce does not match the login request");
            }
        };
    }
}
