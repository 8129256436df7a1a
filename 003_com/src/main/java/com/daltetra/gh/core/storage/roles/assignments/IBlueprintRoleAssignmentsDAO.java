package com.daltetra.gh.core.storage.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Blueprint role assignments keyed by their blueprint id; the same type is stored and returned.
 */
public interface IBlueprintRoleAssignmentsDAO extends IItemBasedDAO<String, BlueprintRoleAssignments, BlueprintRoleAssignments> {
}
