/*
 * Stores, reads and deletes per-artifact role assignments through the assignments DAO, taking row
 * locks before any change. Create and save share validateAndSave, which needs the record to be
 * absent or present respectively, and delete needs it to exist. Every write path first calls
 * lockArtifactRoleAssignmentsAndRelated, so create, save and delete take their locks in the same
 * order. Create and save return the record re-read from storage.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsDataService implements IArtifactRoleAssignmentsDataService {
    @Autowired
    private IBlueprintDAO blueprintDAO;
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;
    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;
    @Autowired
    private IArtifactRoleAssignmentsDAO artifactRoleAssignmentsDAO;
    @Autowired
    private IRoleDAO roleDAO;
    @Autowired
    private IArtifactDAO artifactDAO;

    @GHMandatoryTransaction
    @Override
    public ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException {
        return artifactRoleAssignmentsDAO.getMandatory(artifactId);
    }

    @GHMandatoryTransaction
    @Override
    public @Nullable ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException {
        // Returns null instead of failing when no assignments are stored for this artifact.
        return artifactRoleAssignmentsDAO.getOrNull(artifactId);
    }

    @GHMandatoryTransaction
    @Override
    public ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, true);
    }

    @GHMandatoryTransaction
    @Override
    public ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, false);
    }

    @GHMandatoryTransaction
    @Override
    public void deleteArtifactRoleAssignments(String artifactId) throws IOException {
        // Existence is checked before loading, so a missing record gives a ValidationException
        // that names the artifact.
        if (!artifactRoleAssignmentsDAO.exists(artifactId)) {
            throw new ValidationException("Artifact role assignments for artifact ID: " + artifactId + " doesn't exist");
        }

        // The stored record is loaded so that the locks cover the roles it currently references
        // before the row is deleted.
        ArtifactRoleAssignments artifactRoleAssignments = artifactRoleAssignmentsDAO.getMandatory(artifactId);
        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);
        artifactRoleAssignmentsDAO.delete(artifactId);
    }

    private ArtifactRoleAssignments validateAndSave(ArtifactRoleAssignments artifactRoleAssignments, boolean creation) throws IOException {
        // One comparison covers both modes. Example: creation=true with exists=true throws
        // "already exists"; creation=false with exists=false throws "doesn't exist"; the two mixed
        // cases go on.
        if (creation == artifactRoleAssignmentsDAO.exists(artifactRoleAssignments.artifactId)) {
            throw new ValidationException("Artifact role assignments for artifact ID: " + artifactRoleAssignments.artifactId + (creation ? " already exists" : " doesn't exist"));
        }

        // Locks are taken after the existence check and before the write.
        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);

        if (creation) {
            artifactRoleAssignmentsDAO.create(artifactRoleAssignments);
        } else {
            artifactRoleAssignmentsDAO.save(artifactRoleAssignments);
        }

        // Re-reads by artifact id, so the caller gets the stored record rather than the object
        // passed in.
        return artifactRoleAssignmentsDAO.getMandatory(artifactRoleAssignments.artifactId);
    }

    /**
     * Fixed lock order: assignments row, then blueprint, blueprint version, version trace and
     * artifact, then roles.
     */
    private void lockArtifactRoleAssignmentsAndRelated(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        artifactRoleAssignmentsDAO.lock(artifactRoleAssignments.artifactId);

        @Nullable PartialEnrichedArtifact artifact = artifactDAO.getOrNull(artifactRoleAssignments.artifactId);
        // If there is no artifact row, only the assignments row and the roles are locked.
        if (artifact != null) {
            blueprintDAO.lock(artifact.artifact.blueprintVersionId.blueprintId);
            blueprintVersionDAO.lock(artifact.artifact.blueprintVersionId);
            blueprintVersionTraceDAO.lock(artifact.artifact.blueprintVersionId);
            artifactDAO.lock(artifactRoleAssignments.artifactId);
        }

        // Locks every role named as a key in the given rules; for a save, these are the roles in
        // the new version.
        for (String roleId : artifactRoleAssignments.roleAssignmentsRules.keySet()) {
            roleDAO.lock(roleId);
        }
    }
}
