/*
 * Implements the relationship operations by fanning each call out to every registered relationship
 * handler, giving each handler only the list that matches its relationship class. Relationships
 * are first gathered from an enriched artifact by a collector that visits it, and validation and
 * listing work on that result. Reads, creates, saves and deletes run under the annotated read-only
 * or write transactions. Handlers run in the order of the injected list, and a handler failure
 * stops the loop before the remaining handlers.
 */
package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;
import com.daltetra.gh.core.services.relationships.collectors.RelationshipsCollector;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.InvalidRelationship;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RelationshipsService implements IRelationshipsService {

    /**
     * Every handler bean is injected here, and each operation loops over this list. A handler
     * whose relationship class is not one of the three known kinds makes getCollection throw.
     */
    @Autowired
    private List<IRelationshipHandler<? extends Relationship, ? extends FieldDefinition>> relationshipHandlers;

    @Override
    public CollectorResult collectRelationships(EnrichedArtifact enrichedArtifact) {
        // The collector is built for the artifact's own record and filled by the enriched
        // artifact's visitor, and its result is returned as is. Unlike the other methods, this one
        // carries no transaction annotation.
        RelationshipsCollector collector = new RelationshipsCollector(enrichedArtifact.artifact);
        enrichedArtifact.accept(collector);
        return collector.result;
    }

    @Override
    @GHReadonlyTransaction
    public void validateRelationships(EnrichedArtifact enrichedArtifact) throws IOException {
        CollectorResult collectorResult = collectRelationships(enrichedArtifact);
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            List<InvalidRelationship> invalidRelationships = handler.getInvalidRelationships(collectorResult.getCollection(handler.getRelationshipClazz()));
            // Null entries are skipped, and only the first invalid relationship of a handler is
            // reported. The first handler that reports one ends validation with a
            // ValidationException wrapping its exception, so later handlers are not checked.
            invalidRelationships.stream().filter(Objects::nonNull).findFirst().ifPresent(invalid -> {
                throw new ValidationException("Invalid relationship", invalid.exception());
            });
        }
    }

    @Override
    @GHReadonlyTransaction
    public List<InvalidRelationship> collectInvalidRelationships(EnrichedArtifact enrichedArtifact) throws IOException {
        CollectorResult collectorResult = collectRelationships(enrichedArtifact);

        List<InvalidRelationship> invalidRelationships = new ArrayList<>();
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            // Unlike validation, this concatenates every handler's results in handler order,
            // without filtering out nulls.
            invalidRelationships.addAll(handler.getInvalidRelationships(collectorResult.getCollection(handler.getRelationshipClazz())));
        }
        return invalidRelationships;
    }

    @Override
    @GHReadonlyTransaction
    public GenericRelationshipCollection.RelationshipCollection getRelationshipsForArtifactId(String artifactId) throws IOException {
        GenericRelationshipCollection.RelationshipCollection collection = new GenericRelationshipCollection.RelationshipCollection();
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            // Handler results are sorted by kind through addAll, so each relationship lands in its
            // own list whichever handler returned it.
            collection.addAll(handler.getRelationshipsForArtifactId(artifactId));
        }
        return collection;
    }

    @Override
    @GHWriteTransaction
    public void createRelationships(GenericRelationshipCollection.RelationshipCollection relationshipCollection) throws IOException {
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            // Each handler gets only the list for its relationship class, which may be empty.
            handler.createRelationships(relationshipCollection.getCollection(handler.getRelationshipClazz()));
        }
    }

    @Override
    @GHWriteTransaction
    public void saveRelationships(GenericRelationshipCollection.OldNewRelationshipsCollection relationshipCollection) throws IOException {
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            // Each handler receives the old/new pairs of its own kind to update.
            handler.saveRelationships(relationshipCollection.getCollection(handler.getRelationshipClazz()));
        }
    }

    @Override
    @GHWriteTransaction
    public void deleteRelationships(GenericRelationshipCollection.RelationshipCollection relationshipCollection) throws IOException {
        for (IRelationshipHandler<? extends Relationship, ? extends FieldDefinition> handler : relationshipHandlers) {
            // Deletion mirrors creation: each handler gets one list, picked by its relationship
            // class.
            handler.deleteRelationships(relationshipCollection.getCollection(handler.getRelationshipClazz()));
        }
    }
}
