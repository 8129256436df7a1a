/*
 * A relationship between two artifacts: the getters report artifactIdFrom to Relationship as the
 * holder and artifactIdTo as the linked entity. Equality and hash cover both ids and
 * relationshipData, so the same two artifacts linked through two different fields give two unequal
 * relationships.
 */
package com.daltetra.gh.core.models.relationships;

import java.util.Objects;

/**
 * A reference from the artifact artifactIdFrom to the artifact artifactIdTo.
 */
public class ReferenceRelationship extends Relationship {

    public String artifactIdFrom;
    public String artifactIdTo;

    @Override
    public String getArtifactId() {
        return artifactIdFrom;
    }

    @Override
    public String getEntityId() {
        return artifactIdTo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReferenceRelationship that = (ReferenceRelationship) o;
        return Objects.equals(artifactIdFrom, that.artifactIdFrom) && Objects.equals(artifactIdTo, that.artifactIdTo)
                && Objects.equals(relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactIdFrom, artifactIdTo, relationshipData);
    }
}
