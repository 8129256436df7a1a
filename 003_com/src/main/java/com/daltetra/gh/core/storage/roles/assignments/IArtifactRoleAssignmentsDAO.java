package com.daltetra.gh.core.storage.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Artifact role assignments keyed by their artifact id; the same type is stored and returned.
 */
public interface IArtifactRoleAssignmentsDAO extends IItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments> {
}
