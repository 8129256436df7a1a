/*
 * Repairs an enriched artifact in place so that it fits its blueprint version, and reports whether
 * anything was altered. fixArtifact runs four passes in a fixed order: it drops the field ids the
 * caller names, resets the workflow if it fails validation, drops fields that are undefined or
 * fail validation, and drops fields the relationships service flags as invalid. Each pass mutates
 * ea.artifact directly and only returns a flag, so persisting the result is left to the caller.
 * patchupArtifact runs the same passes with no named fields and ignores the flag.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.services.artifacts.IArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.relationships.IRelationshipsService;
import com.daltetra.gh.core.services.relationships.handlers.InvalidRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactFixStrategy implements IArtifactFixStrategy, IArtifactPatchupService {

    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;

    @Autowired
    private IRelationshipsService relationshipsService;

    @GHMandatoryTransaction
    @Override
    public boolean fixArtifact(final EnrichedArtifact enrichedArtifact) throws IOException {
        // An empty list turns the incompatible-field pass into a no-op, so only the three
        // validation passes can report a change.
        return fixArtifact(enrichedArtifact, List.of());
    }

    @GHMandatoryTransaction
    @Override
    public void patchupArtifact(final EnrichedArtifact enrichedArtifact) throws IOException {
        // The boolean result is discarded, so patch-up callers cannot tell whether the artifact
        // changed.
        fixArtifact(enrichedArtifact);
    }

    @GHMandatoryTransaction
    @Override
    public boolean fixArtifact(final EnrichedArtifact enrichedArtifact, final List<String> incompatibleFields) throws IOException {
        // Runs first, so the named fields are already gone before the workflow and field
        // validators look at the artifact.
        final boolean incompatibleFieldsRemoved = removeIncompatibleFields(enrichedArtifact, incompatibleFields);
        final boolean hasStatusChanged = fixWorkflow(enrichedArtifact);
        final boolean hasFieldsChanged = fixFields(enrichedArtifact);
        final boolean hasRelationshipFieldChanged = fixRelationshipFields(enrichedArtifact);

        // Every pass has already run above, so combining the flags here cannot let ||
        // short-circuit and skip a later repair.
        return incompatibleFieldsRemoved || hasStatusChanged || hasFieldsChanged || hasRelationshipFieldChanged;
    }

    /*
     * Update the Artifact status to the first one
     * @param ea the enriched artifact
     * @Return true if a change has been made on this artifact
     */
    private boolean fixWorkflow(final EnrichedArtifact ea) {
        boolean hasChanged = false;

        final ArtifactValidator artifactValidator = new ArtifactValidator(ea, ea, artifactWorkflowService);

        try {
            // An invalid workflow surfaces as ValidationException. Any other exception escapes
            // this method.
            artifactValidator.visit(ea.artifact.workflow);
        } catch (ValidationException validationException) {
            // The artifact's workflow is replaced by whatever the workflow service returns.
            ea.artifact.workflow = artifactWorkflowService.resetWorkflow(ea);
            hasChanged = true;
        }

        return hasChanged;
    }

    /* Removes fields that are not valid anymore
     * @param ea the enriched artifact
     */
    private boolean fixFields(final EnrichedArtifact ea) {
        boolean hasChanged = false;
        final Set<String> fieldIds = ea.blueprintVersion.fieldDefinitions.keySet();
        // An explicit iterator lets fieldIte.remove() delete entries while traversing. On standard
        // maps, removing through the map inside this loop would break iteration.
        final Iterator<String> fieldIte = ea.artifact.fields.keySet().iterator();

        while(fieldIte.hasNext()) {
            final String fi = fieldIte.next();

            // A field absent from the blueprint version's definitions is removed without being
            // validated.
            if (!fieldIds.contains(fi)) {
                fieldIte.remove();
                hasChanged = true;
            } else {
                final FieldDefinition fieldDefinition = ea.blueprintVersion.fieldDefinitions.get(fi);
                try {
                    final ArtifactValidator validator = new ArtifactValidator(ea, ea, artifactWorkflowService);

                    // Only an IllegalArgumentException marks the field as invalid. Other
                    // exceptions leave the loop and propagate out of fixArtifact.
                    fieldDefinition.accept(validator, fi);
                } catch (IllegalArgumentException e) {
                    fieldIte.remove();
                    hasChanged = true;

                    logger.debug("Removed Artifact " + ea.artifact.id + "'s field " + fi + " because it is not valid anymore", e);
                }

            }
        }

        return hasChanged;
    }

    /* Removes relationship fields that are not valid anymore
     * @param ea the enriched artifact
     */
    private boolean fixRelationshipFields(final EnrichedArtifact ea) throws IOException {
        // May throw IOException, which propagates to the caller before any relationship field is
        // removed.
        final List<InvalidRelationship> invalidRelationships = relationshipsService.collectInvalidRelationships(ea);
        boolean hasChanged = false;

        for (InvalidRelationship invalidRelationship : invalidRelationships) {
            // Entries with no field id are skipped and do not count as a change.
            if (invalidRelationship.fieldId() != null) {
                // The result of remove is not checked, so every entry that has a field id sets
                // hasChanged.
                ea.artifact.fields.remove(invalidRelationship.fieldId());

                logger.debug("Removed Artifact " + ea.artifact.id + "'s field " + invalidRelationship.fieldId() + " because it is not valid anymore", invalidRelationship.exception());
                hasChanged = true;

            }
        }

        return hasChanged;
    }

    private boolean removeIncompatibleFields(final EnrichedArtifact ea, final List<String> incompatibleFields) {
        boolean hasChanged = false;

        for(String incompatibleField: incompatibleFields) {
            // Counting only fields that are present keeps the flag accurate. For example,
            // ["a","b"] against fields {a} removes a and returns true, while against {} it returns
            // false.
            if(ea.artifact.fields.containsKey(incompatibleField)) {
                ea.artifact.fields.remove(incompatibleField);
                logger.debug("Removed Artifact "+ea.artifact.id+"'s field "+incompatibleField + " because its type has changed");

                hasChanged = true;
            }
        }

        return hasChanged;
    }

    private final static DKULogger logger = DKULogger.getLogger("gh.services.artifact.fix-strategy");
}
