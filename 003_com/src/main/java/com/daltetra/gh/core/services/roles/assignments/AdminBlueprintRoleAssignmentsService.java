/*
 * Exposes admin-only reads and writes of the role assignments attached to a blueprint. Each public
 * method first calls permissionsService.checkAdmin, so a caller who fails the admin check reaches
 * no data, and then hands the call to IBlueprintRoleAssignmentsDataService, which does the
 * existence checks, locking and storage. Create and save also run the validation service on the
 * incoming object before the data service sees it. Reads are marked @GHReadonlyTransaction and
 * writes @GHWriteTransaction, while the data-service methods they call are all marked
 * @GHMandatoryTransaction.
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
public class AdminBlueprintRoleAssignmentsService implements IAdminBlueprintRoleAssignmentsService {
	private final static DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments");

	@Autowired private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;
	@Autowired private IBlueprintRoleAssignmentsValidationService blueprintRoleAssignmentsValidationService;

	@Autowired private IPermissionsService permissionsService;

	/**
	 * Unlike getBlueprintRoleAssignmentsOrNull below, this path reaches the DAO's getMandatory
	 * rather than getOrNull.
	 */
	@Override
	@GHReadonlyTransaction
	public BlueprintRoleAssignments getBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Action
		return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignments(blueprintId);
	}

	/**
	 * Same admin check as above, but the result is whatever the DAO's getOrNull gives for a
	 * blueprint ID with no stored assignments, so callers must handle null.
	 */
	@Override
	@GHReadonlyTransaction
	public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Action
		return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignmentsOrNull(blueprintId);
	}

	@Override
	@GHReadonlyTransaction
	public List<BlueprintRoleAssignments> listBlueprintRoleAssignments(AuthCtx authCtx) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Action
		return blueprintRoleAssignmentsDataService.listBlueprintRoleAssignments();
	}

	/**
	 * Validation runs after the admin check and before the data service, so a non-admin never
	 * triggers validation and an invalid object never reaches storage. The data service then
	 * rejects the call if assignments already exist for the blueprint ID.
	 */
	@Override
	@GHWriteTransaction
	public BlueprintRoleAssignments createBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Validation
		blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);

		// Action
		return blueprintRoleAssignmentsDataService.createBlueprintRoleAssignments(blueprintRoleAssignments);
	}

	/**
	 * The data service rejects the call when nothing is stored yet for the blueprint ID, and it
	 * returns the record read back after saving.
	 */
	@Override
	@GHWriteTransaction
	public BlueprintRoleAssignments saveBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Validation
		blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);

		// Action
		return blueprintRoleAssignmentsDataService.saveBlueprintRoleAssignments(blueprintRoleAssignments);
	}

	/**
	 * There is no validation step here, because the data service itself throws ValidationException
	 * when nothing is stored for blueprintId.
	 */
	@Override
	@GHWriteTransaction
	public void deleteBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
		// Permissions check
		permissionsService.checkAdmin(authCtx);

		// Action
		blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
	}
}
