/*
 * Defines the fixed set of FleetManager server message codes. Each code pairs a human-readable
 * title with a fixability category and exposes both through the InfoMessage.MessageCode contract,
 * so messages can carry them.
 */
package com.daltetra.fm.model;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

/**
 * List of message codes for the FleetManager server.
 */
public enum FMServerCodes implements InfoMessage.MessageCode {
    /**
     * Every constant uses FixabilityCategory.IRRELEVANT. The ERR, WARN and INFO prefixes are part
     * of the constant names only, and this enum never reads them.
     */
    ERR_INVALID_INSTANCE_NOT_DEPLOYED("Instance does not exist", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_NOT_DEPLOYED("Instance is not currently deployed", FixabilityCategory.IRRELEVANT),
    ERR_TEMPLATE_IN_USE("Template is referenced by one or more instances", FixabilityCategory.IRRELEVANT),
    ERR_VIRTUAL_NETWORK_IN_USE("Virtual Network is used by one or more instances", FixabilityCategory.IRRELEVANT),
    ERR_DIAGNOSIS("FM diagnosis failed", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_DUPLICATE("Duplicate instance label", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_CHANGE("Change instance label", FixabilityCategory.IRRELEVANT),
    ERR_FLEET_LABEL_DUPLICATE_RESOURCES("Fleet label would create duplicate resources ids", FixabilityCategory.IRRELEVANT),
    WARN_SECURITY_GROUP_NOT_DELETED("Security Group cannot be deleted", FixabilityCategory.IRRELEVANT),
    WARN_DATA_VOLUME_CANNOT_GROW("The data volume cannot be grown", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REPROVISION("Instance needs reprovision", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REBOOT("Instance needs reboot", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REPLAY_SETUP_ACTIONS("Instance needs replay setup actions", FixabilityCategory.IRRELEVANT);

    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Both values are set once per constant when the enum class is initialized and never change
     * afterwards.
     */
    FMServerCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's own name, so renaming a constant changes the code that
        // callers and stored messages see.
        return name();
    }


    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return fixability;
    }

}
