package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipVisitor;

import java.util.Objects;

/**
 * A link from an artifact to another entity (an artifact, an uploaded file or a time series),
 * made by one of its fields or by its attachments.
 */
public abstract class Relationship {

    public RelationshipData relationshipData;

    /**
     * The id of the artifact that holds the link.
     */
    public abstract String getArtifactId();

    /**
     * The id of the linked entity.
     */
    public abstract String getEntityId();

    /**
     * Visits the relationship data, with the linked entity id as the value.
     */
    public void accept(IRelationshipVisitor visitor) {
        relationshipData.accept(visitor, getEntityId());
    }

    /**
     * The same link slot: same kind, same holding artifact and same relationship data, whatever
     * entity it points at.
     */
    public boolean equalsExceptEntityId(Relationship other) {
        return other != null && getClass() == other.getClass()
                && Objects.equals(getArtifactId(), other.getArtifactId())
                && Objects.equals(relationshipData, other.relationshipData);
    }
}
