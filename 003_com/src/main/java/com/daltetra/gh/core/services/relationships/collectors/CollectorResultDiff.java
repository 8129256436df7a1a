/*
 * Compares relationships already stored with freshly computed ones and sorts them into three
 * lists: those to create, old/new pairs to update, and those to delete. Matching relies on
 * equalsExceptEntityId, so two relationships that differ only in entity id count as the same slot,
 * and a full equals check then decides whether the stored one must be rewritten. Each step scans
 * every relationship on the other side, so cost grows with the product of both sizes.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.relationships.GenericRelationshipCollection;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class CollectorResultDiff {
    /**
     * Each pair holds the stored relationship on the left and the computed one that replaces it on
     * the right.
     */
    public final GenericRelationshipCollection.RelationshipCollection toCreate = new GenericRelationshipCollection.RelationshipCollection();
    public final GenericRelationshipCollection.OldNewRelationshipsCollection toSave = new GenericRelationshipCollection.OldNewRelationshipsCollection();
    public final GenericRelationshipCollection.RelationshipCollection toDelete = new GenericRelationshipCollection.RelationshipCollection();


    public static CollectorResultDiff build(GenericRelationshipCollection.RelationshipCollection existingRelationships, GenericRelationshipCollection.RelationshipCollection computedRelationships) {
        CollectorResultDiff collectorResultDiff = new CollectorResultDiff();

        // Both sides are series of collections, and the searches below flatten the other side, so
        // a match may come from any of its collections.
        var allExistingRelations = existingRelationships.getCollectionSeries();
        var allComputedRelations = computedRelationships.getCollectionSeries();

        // 1 - Search computed relationships we need to create
        for (var collection : allComputedRelations) {
            // A computed relationship is new only when no stored one matches it even with entity
            // ids ignored; one that differs only in entity id is handled as an update in step 2,
            // not created here.
            var filteredRelations = collection.stream()
                    .filter(relationship -> allExistingRelations.stream().flatMap(Collection::stream).noneMatch(existingRel -> existingRel.equalsExceptEntityId(relationship)))
                    .toList();
            collectorResultDiff.toCreate.addAll(filteredRelations);
        }

        // 2 - Match existing relationships to the computed ones to determine which we have to update
        for (var collection : allComputedRelations) {
            var filteredRelations = collection.stream()
                    .map(relationship -> {
                        // Example: stored {A, entity e1} and computed {A, entity e2} match except
                        // for entity id but are not equal, giving the pair (e1, e2); an identical
                        // stored relationship is skipped because nothing changes. If several
                        // stored relationships match, findAny picks any one of them.
                        @Nullable Relationship potentialOldRef = allExistingRelations.stream()
                                .flatMap(Collection::stream)
                                .filter(existingRel -> existingRel.equalsExceptEntityId(relationship) && !existingRel.equals(relationship))
                                .findAny()
                                .orElse(null);
                        // The left side is null when no stored relationship needs replacing; the
                        // filter below drops those pairs.
                        return ImmutablePair.<Relationship, Relationship>of(potentialOldRef, relationship);
                    })
                    .filter(r -> r.getLeft() != null)
                    .toList();
            collectorResultDiff.toSave.addAll(filteredRelations);
        }

        // 3 - Find existing relation that were not found during the creation step and add them to the delete collections
        for (var collection : allExistingRelations) {
            // A stored relationship is deleted only when no computed relationship matches it with
            // entity ids ignored, so anything updated in step 2 is kept.
            var filteredRelations = collection.stream()
                    .filter(relationship -> allComputedRelations.stream().flatMap(Collection::stream).noneMatch(existingRel -> existingRel.equalsExceptEntityId(relationship)))
                    .toList();
            collectorResultDiff.toDelete.addAll(filteredRelations);
        }

        return collectorResultDiff;

    }
}
