/*
 * Lists the message codes the Govern integration reports, each pairing a display title with the
 * category of fix it needs. getCode returns the constant's name, so that name is the code string
 * other code sees.
 */
package com.daltetra.dip.gh;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum GovernIntegrationCodes implements MessageCode {
    ERR_GOVERN_DISABLED("Daltetra Govern integration is disabled", FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_GOVERN_APIKEY_UNSET("The Govern admin API key must be set", FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_GOVERN_HOST_UNSET("The Govern host must be set", FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_GOVERN_NODEID_UNSET("This instance's nodeid must be set", FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_GOVERN_UNREACHABLE("Daltetra Govern Instance is unreachable", FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_GOVERN_NODE_ERROR("An error occurred on the Daltetra Govern Instance", FixabilityCategory.UNKNOWN),
    ERR_GOVERN_APIKEY_NOADMIN("Daltetra Govern API Key must be admin", FixabilityCategory.ADMIN_SETTINGS_MISC),
    /**
     * Despite the ERR prefix, this code is categorised IRRELEVANT, like the success code below.
     */
    ERR_GOVERN_PENDING_SYNC("On-going sync to Daltetra Govern", FixabilityCategory.IRRELEVANT),
    INFO_GOVERN_TEST_OK("Daltetra Govern Integration test succeeded", FixabilityCategory.IRRELEVANT),
    ;

    private final String title;
    private final FixabilityCategory fixability;

    GovernIntegrationCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Renaming a constant changes this code, e.g. ERR_GOVERN_DISABLED yields exactly that
        // string.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public FixabilityCategory getFixability() {
        return fixability;
    }
}
