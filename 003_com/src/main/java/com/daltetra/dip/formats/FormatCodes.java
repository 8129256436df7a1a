/*
 * Lists the format-related error codes, each with a readable title and a fixability category.
 * Through the MessageCode interface, every constant reports its own name as its code and its title
 * as the code title.
 */
package com.daltetra.dip.formats;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Formats-related error codes
 *
 */
public enum  FormatCodes implements InfoMessage.MessageCode {

    ERR_FORMAT_EXCEL_NOT_SUPPORTED_WITH_JAVA7("Excel format requires DSS to run on Java 8 or above", 
                InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_FORMAT_BOUNDING_BOXES("Invalid format for bounding boxes", InfoMessage.FixabilityCategory.DATA),
    ERR_FORMAT_TYPE_MISSING("Missing format type", InfoMessage.FixabilityCategory.USER_CONFIG_DATASET),
    ERR_FORMAT_LINE_TOO_LARGE("Line too large", InfoMessage.FixabilityCategory.DATA);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    FormatCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming a constant changes the code callers
        // see.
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
