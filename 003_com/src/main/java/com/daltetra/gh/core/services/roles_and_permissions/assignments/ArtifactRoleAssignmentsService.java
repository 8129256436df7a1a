/*
 * Gives callers access to per-artifact role assignments behind an artifact-admin check. Every
 * method first resolves the artifact through the history-aware service, which returns either a
 * live or a deleted artifact. It then computes the caller's effective permissions on it and passes
 * them to checkArtifactAdminPermission, and only after that delegates to the data service. Create
 * and save also run role-assignment validation between the permission check and the write.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.artifacts.IArtifactHistoryAwareService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IRoleAssignmentsValidationService;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsService implements IArtifactRoleAssignmentsService {
    @Autowired
    private IArtifactHistoryAwareService artifactHistoryAwareService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IArtifactRoleAssignmentsDataService artifactRoleAssignmentsDataService;
    @Autowired
    private IRoleAssignmentsValidationService roleAssignmentsValidationService;

    @GHReadonlyTransaction
    @Override
    public ArtifactRoleAssignments getArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        return artifactRoleAssignmentsDataService.getArtifactRoleAssignments(artifactId);
    }

    @GHReadonlyTransaction
    @Override
    public @Nullable ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        // Same admin check as the strict read; a null result only means no assignments are stored.
        return artifactRoleAssignmentsDataService.getArtifactRoleAssignmentsOrNull(artifactId);
    }

    @GHWriteTransaction
    @Override
    public ArtifactRoleAssignments createArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException {
        // Order: admin check on the target artifact id, then validation, then creation in the data
        // layer, which still rejects an id that already has assignments.
        checkArtifactAdminAccess(authCtx, artifactRoleAssignments.artifactId);
        roleAssignmentsValidationService.validateArtifactRoleAssignments(artifactRoleAssignments);
        return artifactRoleAssignmentsDataService.createArtifactRoleAssignments(artifactRoleAssignments);
    }

    @GHWriteTransaction
    @Override
    public ArtifactRoleAssignments saveArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException {
        // Same order as create; the data layer rejects an artifact that has no stored assignments
        // yet.
        checkArtifactAdminAccess(authCtx, artifactRoleAssignments.artifactId);
        roleAssignmentsValidationService.validateArtifactRoleAssignments(artifactRoleAssignments);
        return artifactRoleAssignmentsDataService.saveArtifactRoleAssignments(artifactRoleAssignments);
    }

    @GHWriteTransaction
    @Override
    public void deleteArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        artifactRoleAssignmentsDataService.deleteArtifactRoleAssignments(artifactId);
    }

    /**
     * Shared gate for every operation. The Either holds the live artifact or its deleted form, so
     * a deleted artifact's assignments go through the same admin check. Nothing is returned, and
     * the outcome rests entirely on checkArtifactAdminPermission.
     */
    private void checkArtifactAdminAccess(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        Either<EnrichedArtifact, EnrichedDeletedArtifact> artifact = artifactHistoryAwareService.getHistoryAwareArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = artifactHistoryAwareService.computeAssignedRolesAndPermissionsCtx(authCtx, artifact);
        checkPermissionsService.checkArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
    }
}
