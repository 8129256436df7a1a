/*
 * Three public API error codes for calls the caller can fix, each with a title and the API_CALL
 * fixability category.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes of the public API for calls that the caller can fix.
 */
public enum PublicAPICodes implements InfoMessage.MessageCode {
    ERR_PUBLICAPI_EMPTY_PARAMETER("Missing parameter", InfoMessage.FixabilityCategory.API_CALL),
    ERR_PUBLICAPI_INVALID_PARAMETER("Invalid parameter", InfoMessage.FixabilityCategory.API_CALL),
    ERR_PUBLICAPI_INVALID_STATE("Invalid state for this call", InfoMessage.FixabilityCategory.API_CALL);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    PublicAPICodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code callers
        // receive.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
