/*
 * Declares the operations on artifact relationships. They collect relationships from an enriched
 * artifact and validate them, either by failing on an invalid one or by listing all invalid ones.
 * They also read the relationships stored for an artifact id, and create, update from old/new
 * pairs, or delete collections of them. Each operation may fail with an IOException.
 */
package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;
import com.daltetra.gh.core.services.relationships.handlers.InvalidRelationship;

import java.io.IOException;
import java.util.List;

public interface IRelationshipsService {

    CollectorResult collectRelationships(EnrichedArtifact enrichedArtifact) throws IOException;

    void validateRelationships(EnrichedArtifact enrichedArtifact) throws IOException;

    List<InvalidRelationship> collectInvalidRelationships(EnrichedArtifact enrichedArtifact) throws IOException;

    GenericRelationshipCollection.RelationshipCollection getRelationshipsForArtifactId(String artifactId) throws IOException;

    void createRelationships(GenericRelationshipCollection.RelationshipCollection relationshipCollection) throws IOException;

    void saveRelationships(GenericRelationshipCollection.OldNewRelationshipsCollection relationshipCollection) throws IOException;

    void deleteRelationships(GenericRelationshipCollection.RelationshipCollection relationshipCollection) throws IOException;
}
