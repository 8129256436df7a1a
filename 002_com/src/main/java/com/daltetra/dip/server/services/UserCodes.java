/*
 * Lists message codes for user and account administration, pairing each with a display title and a
 * fixability category that tells who can resolve it. The name prefix marks severity: INFO, WARN or
 * ERR. Warnings about self-affecting or last-admin changes are IRRELEVANT to fixing. Permission
 * errors point to user-profile settings.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum UserCodes implements MessageCode {
    INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    INFO_USER_GLOBAL_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    WARN_USER_REMOVING_LAST_ADMIN("You are about to remove the last enabled admin user", FixabilityCategory.IRRELEVANT),
    WARN_USER_DELETING_OWN_ACCOUNT("You are about to delete your own user acccount", FixabilityCategory.IRRELEVANT),
    WARN_USER_REVOKING_OWN_ADMIN("You are about to revoke your own admin rights", FixabilityCategory.IRRELEVANT),
    WARN_USER_DISABLING_OWN_ADMIN("You are about to disable your own user", FixabilityCategory.IRRELEVANT),
    WARN_CANNOT_START_TRIAL("Failed to start a trial", FixabilityCategory.IRRELEVANT),
    ERR_USER_ACTION_FORBIDDEN_BY_PROFILE("Your user profile does not allow you to perform this action", FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),
    ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN("You must be an administrator to perform this action", FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE)
    ;

    /**
     * Each constant supplies its title and fixability once here; both stay fixed afterwards.
     */
    UserCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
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
