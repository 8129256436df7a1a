/*
 * Lists the refusal reasons shared by the claim checks and the key lookups, each with a readable
 * title, and exposes them through InfoMessage.MessageCode.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Why a JSON web token was refused. getCode returns the enum constant name.
 */
public enum JWTError implements InfoMessage.MessageCode {
    ERR_JWT_ALGO_NOT_SUPPORTED("JWT signing algorithm not supported"),
    ERR_JWK_NOT_FOUND("JWT signing key not found"),
    ERR_JWT_INVALID_SIGNATURE("Invalid JWT"),
    ERR_JWT_EXPIRED("JWT expired"),
    ERR_JWT_ISSUED_IN_FUTURE("JWT issued in the future"),
    ERR_JWT_NOT_YET_VALID("JWT not yet valid"),
    ERR_JWT_INVALID_ISSUER("JWT from an unexpected issuer"),
    ERR_JWT_INVALID_AUDIENCE("JWT for another audience"),
    ERR_JWT_INVALID_NONCE("JWT with an unexpected nonce");

    private final String title;

    JWTError(String title) {
        this.title = title;
    }

    /**
     * The code is the constant's name, so renaming a constant changes the code that callers
     * receive.
     */
    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Every constant reports the same fixability category.
     */
    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY;
    }
}
