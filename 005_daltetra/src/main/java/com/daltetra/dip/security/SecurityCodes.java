/*
 * Enumerates the security error, warning and info codes as MessageCode values, each pairing a
 * short human-readable title with a FixabilityCategory. getCode returns the constant's name, so
 * renaming a constant changes the code string that callers and messages carry.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum SecurityCodes implements MessageCode {
    /**
     * IRRELEVANT is used for conditions that no settings change resolves. ADMIN_SETTINGS_SECURITY
     * and USER_CONFIG point to where a fix is made.
     */
    ERR_SECURITY_INVALID_LOGIN("Invalid login", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_NEW_PASSWORD("Invalid password", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid settings", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_POWER_USER_CREDITS_EXHAUSTED("Insufficient credits to add a power user",
            FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_WRONG_PASSWORD("Wrong password", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INVALID_PASSWORD("Invalid stored password", FixabilityCategory.IRRELEVANT),
    /**
     * SymetricCrypto.decryptIfEncrypted raises this for any failure while decoding, authenticating
     * or decrypting a stored value.
     */
    ERR_SECURITY_DECRYPTION_FAILED("Decryption failed", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_USER_EXISTS("User already exists", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_GROUP_EXISTS("Group already exists", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_PATH_ESCAPE("Trying to access a file outside the allowed directory", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_INCOMPLETE_SETUP("Missing values in the security settings", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY("Your site's policy does not allow you to view this webapp",
            FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_MUS_USER_UNMATCHED("No impersonation rules matched for user", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_ILLEGAL_URL("Illegal URL", FixabilityCategory.USER_CONFIG),
    /**
     * The WARN_ and INFO_ prefixes differ only in the name; the getters treat every constant the
     * same way.
     */
    WARN_SECURITY_SUPPLIER_SYNC_ABORTED("Incomplete sync", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE("User not eligible for syncing", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND("User not found in supplier", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE("User not authorized anymore", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_FAILED("User synchronization failed", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED("User provisioning failed", FixabilityCategory.IRRELEVANT),
    INFO_SECURITY_SUPPLIER_PROVISIONING_SUMMARY("User provisioning success", FixabilityCategory.IRRELEVANT),
    ERR_SECURITY_UPLOAD_WITHOUT_CONNECTION(
            "Your site's policy does not allow you to upload datasets without a valid target connection",
            FixabilityCategory.ADMIN_SETTINGS_SECURITY);

    /**
     * Enum constructor; both fields are final and set once per constant.
     */
    SecurityCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code equals the identifier, for example "ERR_SECURITY_INVALID_LOGIN".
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

    private final String title;
    private final FixabilityCategory fixability;
}
