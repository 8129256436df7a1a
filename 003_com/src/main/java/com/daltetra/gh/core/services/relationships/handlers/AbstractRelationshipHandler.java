/*
 * Gives relationship handlers shared persistence operations, each forwarding to the DAO a subclass
 * supplies through getDAO, plus a uniqueness check subclasses can use as their validation. Every
 * public operation carries GHMandatoryTransaction. The uniqueness check groups incoming
 * relationships by entity id, loads the stored relationships for those ids in one DAO call, and
 * flags any incoming relationship whose entity is already held by a different artifact.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.IRelationshipDAO;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractRelationshipHandler<T extends Relationship, D extends FieldDefinition> implements IRelationshipHandler<T, D> {
    @GHMandatoryTransaction
    @Override
    public List<T> getRelationshipsForArtifactId(String artifactId) throws IOException {
        return this.getDAO().getRelationshipsForArtifactId(artifactId);
    }

    @GHMandatoryTransaction
    @Override
    public void createRelationships(List<T> relationships) throws IOException {
        getDAO().createRelationships(relationships);
    }

    @GHMandatoryTransaction
    @Override
    public void saveRelationships(List<Pair<T, T>> relationships) throws IOException {
        getDAO().saveRelationships(relationships);
    }

    @GHMandatoryTransaction
    @Override
    public void deleteRelationships(List<T> relationships) throws IOException {
        getDAO().deleteRelationships(relationships);
    }

    @GHMandatoryTransaction
    @Override
    public List<T> getRelationshipsByEntityId(String relationshipEntityId) throws IOException {
        // The DAO lookup takes a list of entity ids, so the single id is wrapped in a one-element
        // list.
        return getDAO().getRelationships(Collections.singletonList(relationshipEntityId));
    }


    protected abstract IRelationshipDAO<T> getDAO();

    /**
     * Field definitions in the pairs are ignored; only the relationships themselves are compared.
     * Example: incoming {entity f1, artifact A} against stored {entity f1, artifact B} is reported
     * under its field id, while a stored {f1, A} passes.
     */
    protected List<InvalidRelationship> validateUniqueRelationships(List<Pair<T, D>> relationships) throws IOException {
        Map<String, List<T>> relationshipsByTargetedEntity = relationships.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toMap(Relationship::getEntityId, relationship -> Lists.newArrayList(relationship), (l1, l2) -> {
                    l1.addAll(l2);
                    return l1;
                }));

        // One DAO call covers every distinct entity id rather than one query per relationship.
        var storedRelationships = this.getDAO().getRelationships(new ArrayList<>(relationshipsByTargetedEntity.keySet()));

        var invalidRelationships = new ArrayList<InvalidRelationship>();
        for (var storedRelationship : storedRelationships) {
            // Stored relationships whose entity id is not among the incoming ones fall back to an
            // empty list and produce nothing.
            var relationshipsForRelationshipEntityId = (Collection<T>) relationshipsByTargetedEntity.getOrDefault(storedRelationship.getEntityId(), Collections.emptyList());
            for (var relationship : relationshipsForRelationshipEntityId) {
                // Objects.equals also handles null artifact ids. An incoming relationship is
                // reported once for each stored relationship on its entity that belongs to another
                // artifact, so it can appear more than once.
                if (!Objects.equals(relationship.getArtifactId(), storedRelationship.getArtifactId())) {
                    invalidRelationships.add(
                            new InvalidRelationship(
                                    relationship.relationshipData.getFieldId(),
                                    new ValidationException("Item with id " + relationship.getEntityId() + " is already referenced by artifact " + storedRelationship.getArtifactId()))
                    );
                }
            }
        }

        return invalidRelationships;
    }
}
