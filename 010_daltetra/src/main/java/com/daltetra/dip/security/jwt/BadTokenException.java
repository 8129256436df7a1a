package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;

/**
 * A token whose claims were refused, with the reason as a code.
 */
public class BadTokenException extends BadJWTException {
    private final JWTError code;

    public BadTokenException(JWTError code, String message) {
        super(message);
        this.code = code;
    }

    public JWTError getCode() {
        return code;
    }
}
