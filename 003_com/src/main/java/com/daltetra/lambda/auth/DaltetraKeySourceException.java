package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;

/**
 * No usable key to check an access token's signature (unsupported algorithm, unknown key, invalid
 * key set), with the reason reported to the caller.
 */
public class DaltetraKeySourceException extends KeySourceException {
    private static final long serialVersionUID = 1L;

    private final AuthError authError;

    public DaltetraKeySourceException(String message, AuthError authError) {
        super(message);
        this.authError = authError;
    }

    public DaltetraKeySourceException(String message, AuthError authError, Throwable cause) {
        super(message, cause);
        this.authError = authError;
    }

    public AuthError getAuthError() {
        return authError;
    }
}
