/*
 * An enum of message codes: each constant carries a display title and a fixability category, and
 * gives its constant name as its code through the accessors of InfoMessage.MessageCode.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Error codes of the exchanges with the license server about trial tokens.
 */
public enum LicensingCodes implements InfoMessage.MessageCode {
    /**
     * A rejection is filed under admin settings, while failing to acquire a token or to read the
     * trial status is filed under troubleshooting.
     */
    ERR_LICENSING_TRIAL_REJECTED("Trial rejected by the license server", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_LICENSING_TRIAL_INTERNAL_ERROR("Could not acquire a trial token", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_LICENSING_TRIAL_STATUS_ERROR("Could not get the trial status", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    LicensingCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code it reports.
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
