/*
 * Caller-facing operations on one artifact's role assignments; each takes the caller's auth
 * context with the artifact id or assignments and may throw DKUSecurityException as well as
 * IOException.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IArtifactRoleAssignmentsService {
    ArtifactRoleAssignments getArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    /**
     * Null when the artifact has no stored assignments.
     */
    @Nullable ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    ArtifactRoleAssignments createArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException;

    ArtifactRoleAssignments saveArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException;

    void deleteArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
}
