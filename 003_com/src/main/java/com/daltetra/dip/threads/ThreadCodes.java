/*
 * Enumerates thread-related message codes, each with a title and a fixability category; getCode
 * returns the constant's own name, so ERR_UNSUPPORTED_CONTAINER_TYPE is both the constant and its
 * code.
 */
package com.daltetra.dip.threads;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ThreadCodes implements InfoMessage.MessageCode {
    ERR_UNSUPPORTED_CONTAINER_TYPE("Container type not supported", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ThreadCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
