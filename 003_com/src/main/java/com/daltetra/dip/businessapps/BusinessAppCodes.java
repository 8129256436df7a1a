/*
 * Defines the message codes reported for business-app problems and outcomes. Each code pairs a
 * readable title with a fixability category that tells where a fix could be made.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum BusinessAppCodes implements MessageCode {
    ERR_BUSINESS_APP_NOT_INSTALLED("Business Application not installed or removed", FixabilityCategory.ADMIN_SETTINGS_MISSING_BUSINESS_APP),
    ERR_BUSINESS_APP_WITHOUT_CODEENV("The Business Application has no code env specification", FixabilityCategory.IRRELEVANT),
    ERR_BUSINESS_APP_INVALID_DEFINITION("The Business Application's definition is invalid", FixabilityCategory.IRRELEVANT),
    ERR_BUSINESS_APP_NOT_ALLOWED("User doesn't have the permission to modify this Business Application", FixabilityCategory.ADMIN_SETTINGS_BUSINESS_APPS),
    ERR_BUSINESS_APP_UPGRADE_INSTANCE("Business Application instance upgrade failure", FixabilityCategory.ADMIN_SETTINGS_BUSINESS_APPS),
    ERR_BUSINESS_APP_CREATE_INSTANCE("Business Application instance creation failure", FixabilityCategory.ADMIN_SETTINGS_BUSINESS_APPS),

    /**
     * Constants are grouped by prefix (ERR, then WARN, then INFO), and the prefix is part of the
     * name and thus of the reported code.
     */
    WARN_BUSINESS_APP_UNABLE_TO_TRUST("Business Application instance trust issue", FixabilityCategory.ADMIN_SETTINGS_BUSINESS_APPS),
    WARN_BUSINESS_APP_UNABLE_TO_START_WEBAPP("Business Application instance start failure", FixabilityCategory.ADMIN_SETTINGS_BUSINESS_APPS),

    INFO_BUSINESS_APP_INSTALL_OK("Business Application installation succeeded", FixabilityCategory.IRRELEVANT),
    ;

    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Each constant must supply both values, and both fields are final, so a code's title and
     * category never change at run time.
     */
    BusinessAppCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's own name, so renaming a constant changes the code string it
        // reports.
        return this.name();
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
