/*
 * Defines user-related message codes, each pairing a display title with a fixability category and
 * exposing both through the MessageCode interface. The code string of each entry is simply its
 * constant name.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum UserCodes implements MessageCode {
    /**
     * These two HDFS ACL codes share the same title and category, so only the constant name
     * returned by getCode tells them apart.
     */
    INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    INFO_USER_GLOBAL_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    WARN_USER_REMOVING_LAST_ADMIN("You are about to remove the last enabled admin user", FixabilityCategory.IRRELEVANT),
    WARN_USER_DELETING_OWN_ACCOUNT("You are about to delete your own user acccount", FixabilityCategory.IRRELEVANT),
    WARN_USER_REVOKING_OWN_ADMIN("You are about to revoke your own admin rights", FixabilityCategory.IRRELEVANT),
    WARN_USER_DISABLING_OWN_ADMIN("You are about to disable your own user", FixabilityCategory.IRRELEVANT),
    WARN_CANNOT_START_TRIAL("Failed to start a trial", FixabilityCategory.IRRELEVANT),
    /**
     * The trailing comma before the semicolon is legal Java and adds no extra constant.
     */
    ERR_USER_ACTION_FORBIDDEN_BY_PROFILE("Your user profile does not allow you to perform this action", FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),;

	private final String title;
	private final FixabilityCategory fixability;
	
	private UserCodes(String title, FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}

	/**
	 * Because this returns name(), renaming a constant changes the code string that consumers see.
	 */
	public String getCode() {
		return name();
	}

	public String getCodeTitle() {
		return title;
	}

	public FixabilityCategory getFixability() {
		return fixability;
	}

}
