/*
 * Bundles one artifact permission item, a map of per-field permission items keyed by field id, and
 * a system lock flag. A new instance starts with no artifact permissions, an empty mutable field
 * map and the lock off. build swaps in the given artifact item, and createWithNoPermissions
 * returns the defaults unchanged.
 */
package com.daltetra.gh.core.models.roles.permissions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EffectivePermissionsItem {
    /**
     * Starts as a real item rather than null, so callers can query it at once.
     */
    public ArtifactPermissionsItem artifactPermissionsItem = ArtifactPermissionsItem.createWithNoPermissions();
    public Map<String, FieldPermissionsItem> fieldPermissionsItems = new HashMap<>();
    public boolean systemLocked;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EffectivePermissionsItem that = (EffectivePermissionsItem) o;
        // getClass makes a subclass instance unequal to this class. Map equality compares entries
        // with FieldPermissionsItem.equals, which uses the raw flags.
        return systemLocked == that.systemLocked && Objects.equals(artifactPermissionsItem, that.artifactPermissionsItem) && Objects.equals(fieldPermissionsItems, that.fieldPermissionsItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactPermissionsItem, fieldPermissionsItems, systemLocked);
    }

    /**
     * No field permissions: the caller fills them.
     */
    public static EffectivePermissionsItem build(ArtifactPermissionsItem artifactPermissionsItem, boolean systemLocked) {
        EffectivePermissionsItem effectivePermissionsItem = new EffectivePermissionsItem();
        // Stores the caller's reference, so later changes to that item show through this one.
        effectivePermissionsItem.artifactPermissionsItem = artifactPermissionsItem;
        effectivePermissionsItem.systemLocked = systemLocked;
        return effectivePermissionsItem;
    }

    public static EffectivePermissionsItem createWithNoPermissions() {
        // All defaults come from the field initializers.
        EffectivePermissionsItem effectivePermissionsItem = new EffectivePermissionsItem();

        return effectivePermissionsItem;
    }

}
