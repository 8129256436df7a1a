/*
 * Two-flag, per-field version of the artifact permission item, in which write also grants read.
 * mergeWith ORs another item's effective flags into this one in place and returns it. The item
 * does not store which field it belongs to, so accept takes the field id from the caller and
 * passes both to the visitor. The static factories create items with the given flags as they are,
 * and equality compares those raw flags.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class FieldPermissionsItem {
    public boolean read;
    public boolean write;

    /**
     * Write implies read, so {read=false, write=true} reports read.
     */
    public boolean hasReadPermission() {
        return read || write;
    }

    public boolean hasWritePermission() {
        return write;
    }

    /**
     * Because read follows from write, this reduces to the write flag.
     */
    public boolean hasAllPermissions() {
        return hasReadPermission() && hasWritePermission();
    }

    /**
     * True when either stored flag is set.
     */
    public boolean hasAnyPermissions() {
        return hasReadPermission() || hasWritePermission();
    }

    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    /**
     * Changes and returns this. Merging {false,false} with {false,true} gives read=true and
     * write=true, so read is stored as the effective value. A null argument throws
     * NullPointerException.
     */
    public FieldPermissionsItem mergeWith(FieldPermissionsItem fieldPermissionsItem) {
        read = hasReadPermission() || fieldPermissionsItem.hasReadPermission();
        write = hasWritePermission() || fieldPermissionsItem.hasWritePermission();
        return this;
    }

    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor, String fieldId) {
        blueprintPermissionsVisitor.visit(fieldId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldPermissionsItem)) return false;
        FieldPermissionsItem fp = (FieldPermissionsItem) o;
        // build(false, true) and build(true, true) grant the same permissions but are unequal
        // here.
        return Objects.equals(read, fp.read) && Objects.equals(write, fp.write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write);
    }

    public static FieldPermissionsItem buildWithAllPermissions() {
        return build(true, true);
    }

    public static FieldPermissionsItem buildWithNoPermissions() {
        return build(false, false);
    }

    /**
     * The flags are stored as given: build(false, true) keeps read false yet hasReadPermission
     * returns true.
     */
    public static FieldPermissionsItem build(boolean read, boolean write) {
        FieldPermissionsItem fieldPermissionsItem = new FieldPermissionsItem();
        fieldPermissionsItem.read = read;
        fieldPermissionsItem.write = write;
        return fieldPermissionsItem;
    }
}
