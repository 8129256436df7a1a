/*
 * Each constant pairs a human-readable title with a fixability category, exposed through the
 * message-code interface.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Unified error messages for Reports
 */
public enum ReportCodes implements InfoMessage.MessageCode {
    ERR_INVALID_REPORT_CONFIG("Invalid code report settings", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ReportCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code is the constant's name, for example "ERR_INVALID_REPORT_CONFIG".
     */
    public String getCode() {
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
