/*
 * A KeySourceException that carries an AuthError, thrown by JWTAuthHelper.selectJWSKeys when the
 * header's algorithm is neither EC nor RSA or when no usable key matches the kid or algorithm.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;

public class JWTAuthKeySourceException extends KeySourceException {

    private final AuthError authError;

    public JWTAuthKeySourceException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public JWTAuthKeySourceException(String message, AuthError authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
