/*
 * A BadJWTException that also carries an AuthError code, so callers of JWTAuthHelper.verifyClaims
 * can tell which check failed, such as expiry, issuer or scope, beyond the message text.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;

public class JWTAuthException extends BadJWTException {

    private final AuthError authError;

    public JWTAuthException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public JWTAuthException(String message, AuthError authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
