/*
 * Storage-level operations on per-artifact role assignments, keyed by artifact id and taking no
 * caller or permission argument.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IArtifactRoleAssignmentsDataService {
    ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException;

    /**
     * Returns null when no assignments are stored for the id.
     */
    @Nullable ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException;

    ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;

    ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;

    void deleteArtifactRoleAssignments(String artifactId) throws IOException;
}
