/*
 * Holds one folder of a folder tree (its parent id, its child ids, the project keys it contains,
 * an owner, and per-group permission items) as public fields set from JSON. Equality compares
 * every field by reflection, while the hash combines the seven listed fields.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

@UIModel
public class ProjectFolder {
    @JSON.FileTransient
    public String id;

    public String parentId;

    public String name;

    public Set<String> projectKeys = new HashSet<>();
    public Set<String> childrenIds = new HashSet<>();

    public List<PermissionItem> permissions = new ArrayList<>();

    public String owner;

    public static class PermissionItem {
        public String group;
        public boolean read;
        public boolean writeContents;
        public boolean admin;

        public PermissionItem() {
        }

        /**
         * Copies the group and all three flags, so the copy can be edited without changing the
         * item it came from.
         */
        public PermissionItem(PermissionItem key) {
            this.group = key.group;
            this.read = key.read;
            this.writeContents = key.writeContents;
            this.admin = key.admin;
        }

        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProjectFolder)) return false;
        ProjectFolder that = (ProjectFolder) o;
        // Reflection compares all fields of both objects, including the id that is left out of
        // file JSON.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, name, projectKeys, childrenIds, owner, permissions);
    }
}
