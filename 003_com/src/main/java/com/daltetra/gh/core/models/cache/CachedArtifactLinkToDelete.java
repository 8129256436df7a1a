/*
 * Request to remove the cached link at a source artifact, field and optional index, built by the
 * static factory. It holds no target, so a link is addressed by those three values alone, and
 * equality and hash use just them, making two deletes for the same slot equal.
 */
package com.daltetra.gh.core.models.cache;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class CachedArtifactLinkToDelete {

    public String artifactIdSource;
    public String fieldIdSource;
    /**
     * Stored as given; in equals a null index matches only another null index.
     */
    public @Nullable Integer index;

    public static CachedArtifactLinkToDelete build(String artifactIdSource, String fieldIdSource, @Nullable Integer index) {
        var c = new CachedArtifactLinkToDelete();
        c.artifactIdSource = artifactIdSource;
        c.fieldIdSource = fieldIdSource;
        c.index = index;
        return c;
    }

    @Override
    public String toString() {
        return "CachedArtifactLinkToDelete{" +
            "artifactIdSource='" + artifactIdSource + '\'' +
            ", fieldIdSource='" + fieldIdSource + '\'' +
            ", index=" + index +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CachedArtifactLinkToDelete that = (CachedArtifactLinkToDelete) o;
        return Objects.equals(artifactIdSource, that.artifactIdSource) && Objects.equals(fieldIdSource, that.fieldIdSource) && Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactIdSource, fieldIdSource, index);
    }
}
