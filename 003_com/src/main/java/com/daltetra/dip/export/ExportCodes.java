/*
 * Message codes for export errors, each with a display title and a fixability category; the code
 * string of each constant is its own name.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ExportCodes implements InfoMessage.MessageCode {
    ERR_EXPORT_OUTPUT_TOO_LARGE("Export too large", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN); 
    

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private ExportCodes(final String title, final InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // For the single constant this is "ERR_EXPORT_OUTPUT_TOO_LARGE".
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
