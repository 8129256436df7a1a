/*
 * Admin-facing contract for blueprint role assignments, where every method takes the caller's
 * AuthCtx and may throw UnauthorizedException or IOException. In
 * AdminBlueprintRoleAssignmentsService that context is checked before any action. Lookups are by
 * blueprint ID, and getBlueprintRoleAssignmentsOrNull is the variant that yields null when nothing
 * is stored.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;
import java.util.List;

public interface IAdminBlueprintRoleAssignmentsService {
	BlueprintRoleAssignments getBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
	BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
	List<BlueprintRoleAssignments> listBlueprintRoleAssignments(AuthCtx authCtx) throws IOException, UnauthorizedException;
	BlueprintRoleAssignments createBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
	BlueprintRoleAssignments saveBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
	void deleteBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
}
