/*
 * A pair of a group name and an artifact id, made by build. Equality and hash use both fields and
 * tolerate nulls, so two mappings with the same name but different artifacts are distinct.
 */
package com.daltetra.gh.core.models.security.mappings;

import java.util.Objects;

/**
 * Links a group name to the system artifact that stands for it.
 */
public class GroupMapping {
    public String groupName;
    public String artifactId;

    public static GroupMapping build(String groupName, String artifactId) {
        GroupMapping mapping = new GroupMapping();
        mapping.groupName = groupName;
        mapping.artifactId = artifactId;
        return mapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupMapping that = (GroupMapping) o;
        return Objects.equals(groupName, that.groupName) && Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, artifactId);
    }
}
