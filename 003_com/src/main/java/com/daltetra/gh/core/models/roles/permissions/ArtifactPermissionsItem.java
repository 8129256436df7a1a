/*
 * Holds four artifact-level permission flags and answers permission queries in which any of write,
 * delete or create also grants read. mergeWith ORs another item's effective permissions into this
 * one in place, and accept hands the item to a blueprint permissions visitor. equals and hashCode
 * compare the raw stored flags, not the effective ones, so an item with only write set differs
 * from one with read and write set.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class ArtifactPermissionsItem {
    public boolean read;
    public boolean write;
    public boolean delete;
    public boolean create;

    /**
     * Read is implied by any other flag: an item with only create set still reports read.
     */
    public boolean hasReadPermission() {
        return read || write || delete || create;
    }

    public boolean hasWritePermission() {
        return write;
    }

    public boolean hasDeletePermission() {
        return delete;
    }

    public boolean hasCreatePermission() {
        return create;
    }

    /**
     * Since read is implied, this is true exactly when write, delete and create are all set.
     */
    public boolean hasAllPermissions() {
        return hasReadPermission() && hasWritePermission() && hasDeletePermission() && hasCreatePermission();
    }

    /**
     * True when any one of the four stored flags is set.
     */
    public boolean hasAnyPermissions() {
        return hasReadPermission() || hasWritePermission() || hasDeletePermission() || hasCreatePermission();
    }

    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    /**
     * Changes this object and returns it for chaining. Read is stored as the effective value, so
     * merging {write} with {delete} leaves read, write and delete true and create false. A null
     * argument throws NullPointerException.
     */
    public ArtifactPermissionsItem mergeWith(ArtifactPermissionsItem artifactPermissionsItem) {
        read = hasReadPermission() || artifactPermissionsItem.hasReadPermission();
        write = hasWritePermission() || artifactPermissionsItem.hasWritePermission();
        delete = hasDeletePermission() || artifactPermissionsItem.hasDeletePermission();
        create = hasCreatePermission() || artifactPermissionsItem.hasCreatePermission();
        return this;
    }

    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
        blueprintPermissionsVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactPermissionsItem)) return false;
        ArtifactPermissionsItem api = (ArtifactPermissionsItem) o;
        return Objects.equals(read, api.read)
                && Objects.equals(write, api.write)
                && Objects.equals(delete, api.delete)
                && Objects.equals(create, api.create)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write, delete, create);
    }

    /**
     * Sets each flag to false explicitly, which matches the defaults of a new instance.
     */
    public static ArtifactPermissionsItem createWithNoPermissions() {
        ArtifactPermissionsItem artifactPermissionsItem = new ArtifactPermissionsItem();
        artifactPermissionsItem.read = false;
        artifactPermissionsItem.write = false;
        artifactPermissionsItem.delete = false;
        artifactPermissionsItem.create = false;
        return artifactPermissionsItem;
    }
}
