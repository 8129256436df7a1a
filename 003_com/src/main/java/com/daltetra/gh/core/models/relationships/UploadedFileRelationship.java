/*
 * A relationship from an artifact to an uploaded file, with artifactId as the holder and
 * uploadedFileId as the linked entity that Relationship's accept passes to visitors. Equality and
 * hash use both ids and relationshipData, so one file in two fields makes two distinct
 * relationships.
 */
package com.daltetra.gh.core.models.relationships;

import java.util.Objects;

/**
 * A link from an artifact to an uploaded file.
 */
public class UploadedFileRelationship extends Relationship {

    public String artifactId;
    public String uploadedFileId;

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getEntityId() {
        return uploadedFileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadedFileRelationship that = (UploadedFileRelationship) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(uploadedFileId, that.uploadedFileId)
                && Objects.equals(relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, uploadedFileId, relationshipData);
    }
}
