package com.daltetra.lambda.misc;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes of the API node's own setup. The code exposed to callers is the constant name.
 */
public enum LambdaCodes implements InfoMessage.MessageCode {
    ERR_LAMBDA_NO_BUNDLED_CONNECTION("No connection for bundled data", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS);

    LambdaCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    public String getCode() {
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
}
