/*
 * Mutable value object for one cached link from a source artifact's field to a target artifact,
 * recording whether it is a direct reference or comes from a back-reference, and where that
 * back-reference is defined. Instances are filled through the static build factory. Equality and
 * hash cover all seven fields, so two links differing only in origin are distinct.
 */
package com.daltetra.gh.core.models.cache;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class CachedArtifactLink {

    public String artifactIdSource;
    public String fieldIdSource;
    public String artifactIdTarget;
    /**
     * Null means no position; Objects.equals lets a null index match only another null.
     */
    public @Nullable Integer index;

    // Keep track of link type
    public LinkType linkType;
    // Where the back-reference is defined
    public @Nullable String originFieldId;
    /**
     * Primitive, so it is never null and is zero when not set, unlike index.
     */
    public int originIndex;

    public enum LinkType {
        /**
         * This means that the link is declared as a reference field: `artifactIdSource.fieldIdSource` -> `artifactIdTarget`
         */
        REF,

        /**
         * This means that the link comes from a back-reference, defined by `originFieldId` and `originIndex`.
         */
        BACKREF,
    }

    public static CachedArtifactLink build(
            String artifactIdSource,
            String fieldIdSource,
            String artifactIdTarget,
            @Nullable Integer index,
            LinkType linkType,
            String originFieldId,
            int originIndex
    ) {
        // Fields are assigned as given with no checks, so null ids pass straight through.
        var c = new CachedArtifactLink();
        c.artifactIdSource = artifactIdSource;
        c.fieldIdSource = fieldIdSource;
        c.artifactIdTarget = artifactIdTarget;
        c.index = index;
        c.linkType = linkType;
        c.originFieldId = originFieldId;
        c.originIndex = originIndex;
        return c;
    }

    @Override
    public String toString() {
        return "CachedArtifactLink{" +
            "artifactIdSource='" + artifactIdSource + '\'' +
            ", fieldIdSource='" + fieldIdSource + '\'' +
            ", artifactIdTarget='" + artifactIdTarget + '\'' +
            ", index=" + index +
            ", linkType=" + linkType +
            ", originFieldId='" + originFieldId + '\'' +
            ", originIndex=" + originIndex +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        // No identity shortcut; comparing an instance to itself still succeeds through the field
        // checks.
        if (o == null || getClass() != o.getClass()) return false;
        CachedArtifactLink that = (CachedArtifactLink) o;
        return originIndex == that.originIndex && Objects.equals(artifactIdSource, that.artifactIdSource) && Objects.equals(fieldIdSource, that.fieldIdSource) && Objects.equals(artifactIdTarget, that.artifactIdTarget) && Objects.equals(index, that.index) && linkType == that.linkType && Objects.equals(originFieldId, that.originFieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactIdSource, fieldIdSource, artifactIdTarget, index, linkType, originFieldId, originIndex);
    }
}
