package com.daltetra.dip.secretmanager;

/**
 * Grants only the right to use a vault, to either a user or a group.
 */
public class DKUVaultPermissionItem {

    public String user, group;

    /** Allows to "use" a vault to get secrets. */
    public boolean use;

    public static DKUVaultPermissionItem ofUseForUser(String user) {
        final DKUVaultPermissionItem item = new DKUVaultPermissionItem();
        item.user = user;
        item.use = true;
        return item;
    }
}
