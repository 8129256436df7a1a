package com.daltetra.common.audit;

/**
 * Reason an API authentication failed. Its name is handed on as the error code of the
 * authentication exceptions and recorded in the audit trail.
 */
public enum AuthError {
    API_KEY_MALFORMED,
    TOKEN_NOT_FOUND,
    TOKEN_INVALID_FORMAT,
    JWKS_SET_INVALID_FORMAT,
    JWK_NOT_FOUND,
    JWT_ALGO_NOT_SUPPORTED,
    JWT_INVALID_SIGNATURE,
    JWT_NO_EXPIRED_TIME,
    JWT_EXPIRED,
    JWT_IAT_INVALID,
    JWT_NBT_INVALID,
    JWT_INVALID_ISSUER,
    JWT_INVALID_AUDIENCE,
    JWT_NO_SCOPE,
    JWT_OAUTH2_INVALID_SCOPE
}
