/*
 * Admin-only service over blueprint role assignments that guards and then delegates to a data
 * service. Each method first calls permissionsService.checkAdmin and only then touches the data
 * service. Reads run under GHReadonlyTransaction and writes under GHWriteTransaction. Create and
 * save also pass the object through the validation service before it is stored, while delete is
 * keyed only by blueprint id and is not validated.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintRoleAssignmentsValidationService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintRoleAssignmentsService implements IBlueprintRoleAssignmentsService {

    @Autowired
    private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;

    @Autowired
    private IBlueprintRoleAssignmentsValidationService blueprintRoleAssignmentsValidationService;

    @Autowired
    private IPermissionsService permissionsService;

    @GHReadonlyTransaction
    @Override
    public BlueprintRoleAssignments getBlueprintRoleAssignments(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        // The admin check comes before any data access, so a failed check stops the call before
        // the store is read.
        permissionsService.checkAdmin(authCtx);
        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignments(blueprintId);
    }

    @GHReadonlyTransaction
    @Override
    public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // The check is the same as in the strict getter. How a missing entry is handled is left to
        // the data service's OrNull lookup, whose result is returned unchanged.
        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignmentsOrNull(blueprintId);
    }

    @GHReadonlyTransaction
    @Override
    public List<BlueprintRoleAssignments> listBlueprintRoleAssignments(final AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Returns every stored assignments object. There is no per-blueprint filter, since only
        // admins reach this point.
        return blueprintRoleAssignmentsDataService.listBlueprintRoleAssignments();
    }

    @GHWriteTransaction
    @Override
    public BlueprintRoleAssignments createBlueprintRoleAssignments(final AuthCtx authCtx, final BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Validation runs after the admin check and before persisting, so invalid input never
        // reaches the data service. A failure here happens inside the write transaction.
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);
        return blueprintRoleAssignmentsDataService.createBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @GHWriteTransaction
    @Override
    public BlueprintRoleAssignments saveBlueprintRoleAssignments(final AuthCtx authCtx, final BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Save applies the same check and validation order as create; only the data-service call
        // differs.
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);
        return blueprintRoleAssignmentsDataService.saveBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @GHWriteTransaction
    @Override
    public void deleteBlueprintRoleAssignments(final AuthCtx authCtx, final String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);
        // Delete needs only the admin check; no validation runs on the blueprint id.
        blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments");
}
