/*
 * Holds one grant for a user or group. The three checks form a ladder in which admin implies
 * write, write implies read and read implies use, so canAccessHidden is the widest.
 */
package com.daltetra.dip.secretmanager;

public class DKUSecretPermissionItem {

    public String user, group;
    public boolean admin, use, read, write;

    /**
     * Allows using the secret without reading its value.
     */
    public boolean canAccessHidden() {
        return use || read || write || admin;
    }

    /**
     * Allows reading visible value.
     */
    public boolean canReadVisible() {
        return read || write || admin;
    }

    /**
     * Allows to modify or delete.
     */
    public boolean canAccessWrite() {
        return write || admin;
    }

    /**
     * Sets all four flags for the named user and leaves group null.
     */
    public static DKUSecretPermissionItem ofAdmin(String adminUser) {
        DKUSecretPermissionItem dkuSecretPermissionItem = new DKUSecretPermissionItem();
        dkuSecretPermissionItem.user = adminUser;
        dkuSecretPermissionItem.use = true;
        dkuSecretPermissionItem.read = true;
        dkuSecretPermissionItem.write = true;
        dkuSecretPermissionItem.admin = true;
        return dkuSecretPermissionItem;
    }

}
