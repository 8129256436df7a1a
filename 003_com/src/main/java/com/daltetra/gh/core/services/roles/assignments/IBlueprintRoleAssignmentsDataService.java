/*
 * Storage-level contract for blueprint role assignments keyed by blueprint ID, with no AuthCtx
 * parameter. In BlueprintRoleAssignmentsDataService, create and save return the record read back
 * after writing, and create, save and delete throw ValidationException when existence doesn't
 * match.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;
import java.util.List;

public interface IBlueprintRoleAssignmentsDataService {
	BlueprintRoleAssignments getBlueprintRoleAssignments(String blueprintId) throws IOException;
	BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(String blueprintId) throws IOException;
	List<BlueprintRoleAssignments> listBlueprintRoleAssignments() throws IOException;
	BlueprintRoleAssignments createBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
	BlueprintRoleAssignments saveBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
	void deleteBlueprintRoleAssignments(String blueprintId) throws IOException;
}
