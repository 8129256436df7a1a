/*
 * Message codes for model comparison info messages. getCode returns the enum constant's name, and
 * each constant fixes its own title and fixability.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ModelComparisonCodes implements InfoMessage.MessageCode {
    /**
     * Raised when the comparable list has been cut short; its fixability is UNKNOWN.
     */
    WARN_TRUNCATED_COMPARABLE_LIST("Too many comparables found. The list was truncated.", InfoMessage.FixabilityCategory.UNKNOWN),
    ;

    ModelComparisonCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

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
