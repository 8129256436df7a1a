/*
 * Message codes for document generation, each pairing a fixed title with a fixability category to
 * meet the InfoMessage code contract.
 */
package com.daltetra.dip.analysis.docgen.model;

import com.daltetra.dip.coremodel.InfoMessage;

public enum MdgCodes implements InfoMessage.MessageCode {
    ERR_PUPPETEER_STEP_FAILED("A placeholder resolution partially failed",
            InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_UNSUPPORTED_PLACEHOLDER("A placeholder is not supported", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING)
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private MdgCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    public String getCode() {
        // The code string is the constant's own name, for example ERR_UNSUPPORTED_PLACEHOLDER, so
        // renaming a constant changes the emitted code.
        return this.name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
