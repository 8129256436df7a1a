/*
 * Catalogue of security error codes, each pairing a readable title with the category that tells
 * who can fix the problem, exposed through InfoMessage.MessageCode. Nine codes are IRRELEVANT,
 * three point to the security admin settings and one to user configuration.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.InfoMessage;

public enum SecurityCodes implements InfoMessage.MessageCode {

    ERR_SECURITY_INVALID_LOGIN("Invalid login", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_NEW_PASSWORD("Invalid password", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid settings", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_WRONG_PASSWORD("Wrong password", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_PASSWORD("Invalid stored password", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_DECRYPTION_FAILED("Decryption failed", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_USER_EXISTS("User already exists", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_GROUP_EXISTS("Group already exists", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_PATH_ESCAPE("Trying to access a file outside the allowed directory", InfoMessage.FixabilityCategory.IRRELEVANT),

    ERR_SECURITY_INCOMPLETE_SETUP("Missing values in the security settings",InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY("Your site's policy does not allow you to view this webapp", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_MUS_USER_UNMATCHED("No impersonation rules matched for user", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),

    ERR_SECURITY_ILLEGAL_URL("Illegal URL", InfoMessage.FixabilityCategory.USER_CONFIG),
    /**
     * The lone semicolon ends the constant list after a trailing comma, so new constants can be
     * appended without editing the previous line.
     */
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Both values are fixed for each constant and never change after construction.
     */
    SecurityCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        return this.name();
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
