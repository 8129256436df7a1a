/*
 * Validates and stores reference relationships between artifacts. Validation first loads the
 * blueprint of every referenced artifact in one lookup, then checks each relationship: the target
 * must exist, and if its definition is a stored reference field with a non-empty allowedBlueprints
 * list, the target's blueprint must be in that list. Reads and writes come from the base class,
 * through referenceRelationshipDAO.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReferenceRelationshipHandler extends AbstractRelationshipHandler<ReferenceRelationship, ReferenceFieldDefinition> implements IReferenceRelationshipHandler {
    @Autowired
    private IArtifactDAO artifactDAO;

    @Autowired
    private IReferenceRelationshipDAO referenceRelationshipDAO;

    @Override
    public Class<ReferenceRelationship> getRelationshipClazz() {
        return ReferenceRelationship.class;
    }

    @GHMandatoryTransaction
    @Override
    public List<InvalidRelationship> getInvalidRelationships(List<Pair<ReferenceRelationship, ReferenceFieldDefinition>> relationships) throws IOException {
        // The entity id of a reference relationship is its target artifact id; the set removes
        // duplicates before the lookup.
        var artifactIds = relationships.stream().map(Pair::getLeft).map(ReferenceRelationship::getEntityId).collect(Collectors.toSet());
        // A target with no entry in this map is treated as not found during validation.
        var blueprintIdsMappedByArtifactIds = artifactDAO.getBlueprintsFromArtifactIds(artifactIds);

        var invalidRelationships = new ArrayList<InvalidRelationship>();
        for (var pair : relationships) {
            // The right side can be null for attachment references, which then get only the
            // existence check.
            var invalid = validateRelationship(blueprintIdsMappedByArtifactIds, pair.getLeft(), pair.getRight());
            if (invalid != null) {
                invalidRelationships.add(invalid);
            }
        }

        return invalidRelationships;
    }

    @Nullable
    private InvalidRelationship validateRelationship(Map<String, String> blueprintIdsMappedByArtifactIds, ReferenceRelationship relationship, @Nullable ReferenceFieldDefinition referenceFieldDefinition) {
        var targetArtifactId = relationship.getEntityId();

        var blueprintId = blueprintIdsMappedByArtifactIds.get(targetArtifactId);

        // Example: a relationship pointing at artifact x with no blueprint entry is reported with
        // a NotFoundException under its field id.
        if (blueprintId == null) {
            return new InvalidRelationship(relationship.relationshipData.getFieldId(), new NotFoundException("Referenced artifact not found: " + targetArtifactId));
        }

        // A null definition, or one that is not a stored reference field, fails this instanceof
        // test and skips the blueprint check.
        if (referenceFieldDefinition instanceof StoredReferenceFieldDefinition stored) {
            var allowedBlueprints = stored.allowedBlueprints;
            // An empty or null allowedBlueprints list allows any blueprint; with [bp1], a target
            // of blueprint bp2 is rejected with a ValidationException.
            if (CollectionUtils.isNotEmpty(allowedBlueprints) && !allowedBlueprints.contains(blueprintId)) {
                return new InvalidRelationship(relationship.relationshipData.getFieldId(), new ValidationException("Artifact " + targetArtifactId + " is of type " + blueprintId + ", but allowedBlueprints are " + allowedBlueprints));
            }
        }

        return null;
    }

    @Override
    protected IReferenceRelationshipDAO getDAO() {
        return referenceRelationshipDAO;
    }

}
