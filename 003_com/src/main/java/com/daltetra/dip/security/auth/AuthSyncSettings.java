package com.daltetra.dip.security.auth;

/**
 * How users are synchronized from their source (at login and on demand): which of their
 * attributes are taken from the source, and what happens to a user the source no longer knows or
 * no longer authorizes.
 */
public class AuthSyncSettings {
    public enum SyncAction {
        WARN,
        DISABLE_USER
    }

    public boolean syncUserDisplayName = true;
    public boolean syncUserEmail = true;
    public boolean syncUserGroups = true;
    public boolean syncUserProfile = true;

    public SyncAction missingUserAction = SyncAction.WARN;
    public SyncAction notInAuthorizedGroupsAction = SyncAction.WARN;
}
