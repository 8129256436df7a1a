/*
 * Request to add one cached reference link from a source artifact's field to a target artifact at
 * an optional index. It is built by the static factory, for example from the reference-field
 * created and updated cache events. Equality and hash cover all four fields, so equal requests
 * collapse in hash-based sets.
 */
package com.daltetra.gh.core.models.cache;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class CachedArtifactLinkToAdd {

    public String artifactIdSource;
    public String fieldIdSource;
    public String artifactIdTarget;
    /**
     * Null when no position is given; Objects.equals makes a null index match only another null.
     */
    public @Nullable Integer index;

    public static CachedArtifactLinkToAdd build(
        String artifactIdSource,
        String fieldIdSource,
        String artifactIdTarget,
        @Nullable Integer index
    ) {
        var c = new CachedArtifactLinkToAdd();
        c.artifactIdSource = artifactIdSource;
        c.fieldIdSource = fieldIdSource;
        c.artifactIdTarget = artifactIdTarget;
        c.index = index;
        return c;
    }

    @Override
    public String toString() {
        return "CachedArtifactLinkToAdd{" +
            "artifactIdSource='" + artifactIdSource + '\'' +
            ", fieldIdSource='" + fieldIdSource + '\'' +
            ", artifactIdTarget='" + artifactIdTarget + '\'' +
            ", index=" + index +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CachedArtifactLinkToAdd that = (CachedArtifactLinkToAdd) o;
        return Objects.equals(artifactIdSource, that.artifactIdSource) && Objects.equals(fieldIdSource, that.fieldIdSource) && Objects.equals(artifactIdTarget, that.artifactIdTarget) && Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactIdSource, fieldIdSource, artifactIdTarget, index);
    }
}
