/*
 * Contract for reading and changing the role assignments attached to blueprints. Every operation
 * takes the caller's AuthCtx. Lookups and deletes are keyed by blueprint id, while create and save
 * take a whole BlueprintRoleAssignments object. Any operation may throw IOException or
 * UnauthorizedException.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;
import java.util.List;

public interface IBlueprintRoleAssignmentsService {

    BlueprintRoleAssignments getBlueprintRoleAssignments(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException;
    /**
     * This is the variant to call when having no assignments for the blueprint is an expected
     * case.
     */
    BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException;
    List<BlueprintRoleAssignments> listBlueprintRoleAssignments(final AuthCtx authCtx) throws IOException, UnauthorizedException;
    BlueprintRoleAssignments createBlueprintRoleAssignments(final AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
    /**
     * Returns the stored object, which callers should use in place of the one they passed in.
     */
    BlueprintRoleAssignments saveBlueprintRoleAssignments(final AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
    void deleteBlueprintRoleAssignments(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException;
}
