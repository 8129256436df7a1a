/*
 * Stores, reads and removes blueprint role assignments through IBlueprintRoleAssignmentsDAO, keyed
 * by blueprint ID. Create, save and delete first check existence, then lock the assignments
 * record, the blueprint with the same ID and every role named as a key of roleAssignmentsRules, in
 * that order, before writing. Create and save share validateAndSave, which differs only in the
 * existence it requires and in whether the DAO's create or save is called. No method here checks
 * permissions; the admin service does that before calling in.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BlueprintRoleAssignmentsDataService implements IBlueprintRoleAssignmentsDataService {
	@Autowired private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
	@Autowired private IRoleDAO roleDAO;
	@Autowired private IBlueprintDAO blueprintDAO;

	@Override
	@GHMandatoryTransaction
	public BlueprintRoleAssignments getBlueprintRoleAssignments(String blueprintId) throws IOException {
		return blueprintRoleAssignmentsDAO.getMandatory(blueprintId);
	}

	@Override
	@GHMandatoryTransaction
	public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(String blueprintId) throws IOException {
		return blueprintRoleAssignmentsDAO.getOrNull(blueprintId);
	}

	@Override
	@GHMandatoryTransaction
	public List<BlueprintRoleAssignments> listBlueprintRoleAssignments() throws IOException {
		return blueprintRoleAssignmentsDAO.list();
	}

	@Override
	@GHMandatoryTransaction
	public BlueprintRoleAssignments createBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
		// Validation / Locking / Updating
		return validateAndSave(blueprintRoleAssignments, true);
	}

	@Override
	@GHMandatoryTransaction
	public BlueprintRoleAssignments saveBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
		return validateAndSave(blueprintRoleAssignments, false);
	}

	@Override
	@GHMandatoryTransaction
	public void deleteBlueprintRoleAssignments(String blueprintId) throws IOException {
		// Existence is tested before the read, so a missing ID gives a ValidationException naming
		// the blueprint ID.
		if (!blueprintRoleAssignmentsDAO.exists(blueprintId)) {
			throw new ValidationException("Blueprint role assignments for blueprint ID: " + blueprintId + " doesn't exist");
		}

		// Get to check references
		BlueprintRoleAssignments blueprintRoleAssignments = blueprintRoleAssignmentsDAO.getMandatory(blueprintId);

		// Lock everything
		blueprintRoleAssignmentsDAO.lock(blueprintRoleAssignments.blueprintId); // blueprint role assignments
		blueprintDAO.lock(blueprintRoleAssignments.blueprintId); // blueprint
		// The role keys come from the record as read from storage, so the roles locked are those
		// the stored assignments refer to.
		for(String roleId : blueprintRoleAssignments.roleAssignmentsRules.keySet()) {
			roleDAO.lock(roleId); // role
		}

		// Effective delete
		blueprintRoleAssignmentsDAO.delete(blueprintId);
	}

	/** Functions for Create and Save **/

	private BlueprintRoleAssignments validateAndSave(BlueprintRoleAssignments blueprintRoleAssignments, boolean creation) throws IOException  {
		// One comparison covers both modes. For example, creation=false with exists=false gives
		// false==false, which is true, so it throws "doesn't exist". Creation=true with
		// exists=true throws "already exists".
		if (creation == blueprintRoleAssignmentsDAO.exists(blueprintRoleAssignments.blueprintId)) {
			throw new ValidationException("Blueprint role assignments for blueprint ID: " + blueprintRoleAssignments.blueprintId + (creation ? " already exists" : " doesn't exist"));
		}

		// Lock everything
		blueprintRoleAssignmentsDAO.lock(blueprintRoleAssignments.blueprintId); // blueprint role assignments
		blueprintDAO.lock(blueprintRoleAssignments.blueprintId); // blueprint
		// Here the role keys come from the incoming object, so a save locks the roles named in the
		// new rules, not those in the stored record.
		for(String roleId : blueprintRoleAssignments.roleAssignmentsRules.keySet()) {
			roleDAO.lock(roleId); // role
		}

		if (creation) {
			blueprintRoleAssignmentsDAO.create(blueprintRoleAssignments);
		} else {
			blueprintRoleAssignmentsDAO.save(blueprintRoleAssignments);
		}
		// Returns what the DAO reads back after the write rather than the argument object.
		return blueprintRoleAssignmentsDAO.getMandatory(blueprintRoleAssignments.blueprintId);
	}
}
