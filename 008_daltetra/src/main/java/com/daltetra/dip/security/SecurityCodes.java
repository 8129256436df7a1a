/*
 * Lists security error codes as InfoMessage message codes, each pairing a readable title with a
 * fixability category. The code string is the constant's own name, so renaming a constant changes
 * the code that callers and stored messages see.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

public enum SecurityCodes implements InfoMessage.MessageCode {
    /**
     * Most codes use IRRELEVANT. Only the webapp policy and impersonation codes point to admin
     * security settings, and only the illegal URL code points to user config.
     */
    ERR_SECURITY_INVALID_LOGIN("Invalid login", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_NEW_PASSWORD("Invalid password", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid settings", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_WRONG_PASSWORD("Wrong password", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_PASSWORD("Invalid stored password", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_USER_EXISTS("User already exists", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_GROUP_EXISTS("Group already exists", FixabilityCategory.IRRELEVANT),

    ERR_SECURITY_PATH_ESCAPE("Trying to access a file outside the allowed directory", FixabilityCategory.IRRELEVANT),

    ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY("Your site's policy does not allow you to view this webapp", FixabilityCategory.ADMIN_SETTINGS_SECURITY),

    ERR_SECURITY_MUS_USER_UNMATCHED("No impersonation rules matched for user", FixabilityCategory.ADMIN_SETTINGS_SECURITY),

    ERR_SECURITY_ILLEGAL_URL("Illegal URL", FixabilityCategory.USER_CONFIG)
    ;

    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Each constant passes its title and category here. Both are kept final and returned unchanged
     * by the getters.
     */
    SecurityCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // name() gives the declared identifier, so ERR_SECURITY_ILLEGAL_URL yields exactly
        // "ERR_SECURITY_ILLEGAL_URL".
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
