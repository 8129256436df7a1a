package com.daltetra.dip.security.jwt;

import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;

/**
 * No usable key could be had from the remote key set to check a token's signature, with the
 * reason as a code.
 */
public class RemoteJWKException extends KeySourceException {
    private final JWTError code;

    public RemoteJWKException(JWTError code, String message) {
        super(message);
        this.code = code;
    }

    public JWTError getCode() {
        return code;
    }
}
