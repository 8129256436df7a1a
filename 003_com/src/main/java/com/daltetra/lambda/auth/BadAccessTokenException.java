package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;

/**
 * An access token whose claims are refused (expired, wrong issuer, audience or scope...), with the
 * reason reported to the caller.
 */
public class BadAccessTokenException extends BadJWTException {
    private static final long serialVersionUID = 1L;

    private final AuthError authError;

    public BadAccessTokenException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public BadAccessTokenException(String message, AuthError authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
