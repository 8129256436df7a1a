/*
 * Error codes for failures of the underlying system. Each constant carries a title and a
 * fixability category, and its code string is the constant's own name.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes for failures of the system the application runs on rather than of its own logic.
 */
public enum MiscCodes implements InfoMessage.MessageCode {
    /**
     * All three constants are classed as admin troubleshooting.
     */
    ERR_MISC_EIDB("Internal database error", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_MISC_ENOSPC("Out of disk space", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_MISC_EOPENF("Too many open files", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MiscCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The constant's name is the code, so renaming a constant changes the code that is
        // reported.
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
