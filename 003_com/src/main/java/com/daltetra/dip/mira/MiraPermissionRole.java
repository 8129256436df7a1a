/*
 * Defines the fixed set of permission roles, each with an identifier, a display label and four
 * permission flags, and exposes maps of these values per role to the UI model. Every role has read
 * permission and only ADMIN has admin permission, while write and manage-risk are granted
 * separately: WRITE has write only, and MANAGE_RISK has manage-risk only.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

@UIModel
public enum MiraPermissionRole {

    /**
     * Administrator: all permissions
     */
    ADMIN("admin", "Admin", true, true, true, true),

    /**
     * Contributor: read and write, no administration
     */
    WRITE("write", "Write", true, true, false, false),

    /**
     * Can read and manage risks
     */
    MANAGE_RISK("manage-risk", "Manage risk", true, false, false, true),

    /**
     * Read only
     */
    READ("read", "Read", true, false, false, false);

    private final String id;
    private final String label;

    private final boolean readPermission;
    private final boolean writePermission;
    private final boolean adminPermission;
    private final boolean manageRiskPermission;

    /**
     * The flag arguments of each constant come in this order: read, write, admin, then manage
     * risk.
     */
    MiraPermissionRole(String id, String label, boolean readPermission, boolean writePermission, boolean adminPermission, boolean manageRiskPermission) {
        this.id = id;
        this.label = label;
        this.readPermission = readPermission;
        this.writePermission = writePermission;
        this.adminPermission = adminPermission;
        this.manageRiskPermission = manageRiskPermission;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    public boolean hasReadPermission() { return readPermission; }

    public boolean hasWritePermission() { return writePermission; }

    public boolean hasAdminPermission() { return adminPermission; }

    public boolean hasManageRiskPermission() { return manageRiskPermission; }

    // Per-role lookup maps exposed to the UI model

    @UIData
    public static final Map<MiraPermissionRole, String> ids = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::getId));

    /**
     * These maps are built from values() when the class is initialised, after every constant
     * exists; each constant appears once, so toMap never meets a duplicate key.
     */
    @UIData
    public static final Map<MiraPermissionRole, String> labels = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::getLabel));

    /**
     * Each permission flag gets its own map of the same shape, so the UI can look up any role's
     * flag by key.
     */
    @UIData
    public static final Map<MiraPermissionRole, Boolean> readPermissions = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::hasReadPermission));

    @UIData
    public static final Map<MiraPermissionRole, Boolean> writePermissions = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::hasWritePermission));

    @UIData
    public static final Map<MiraPermissionRole, Boolean> adminPermissions = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::hasAdminPermission));

    @UIData
    public static final Map<MiraPermissionRole, Boolean> manageRiskPermissions = Arrays.stream(values()).collect(Collectors.toMap(r -> r, MiraPermissionRole::hasManageRiskPermission));
}
