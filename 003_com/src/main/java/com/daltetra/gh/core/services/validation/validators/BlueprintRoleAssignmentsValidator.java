/*
 * Validates blueprint role assignments in two phases. As a visitor, it checks each element's
 * syntax as it is reached, remembers the blueprint ID, collects the role IDs that have rules and
 * hands each accepted user, group and API key container to a shared extraction object. Afterwards,
 * validateReferences uses that collected state with the storage DAOs to confirm the blueprint and
 * every collected role exist, so it must run after the visit. validateInheritedBlueprint does not
 * depend on visit state.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsVisitor;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BlueprintRoleAssignmentsValidator implements IBlueprintRoleAssignmentsVisitor {
    /**
     * Set by visit(BlueprintRoleAssignments) and used in error messages and by validateReferences;
     * it is still null if that visit has not run yet.
     */
    private String blueprintId;
    /**
     * Role IDs seen in rule entries; the set keeps each ID once, so a role that appears several
     * times is looked up only once.
     */
    private final Set<String> roles = new HashSet<>();

    /**
     * Public, and filled only by the user, group and API key container visits below.
     */
    public final UsersContainersExtraction usersContainersExtraction = new UsersContainersExtraction();

    @Override
    public void visit(BlueprintRoleAssignments blueprintRoleAssignments) {
        if (!IdentifiersUtils.isValidBlueprintId(blueprintRoleAssignments.blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintRoleAssignments.blueprintId);
        }
        this.blueprintId = blueprintRoleAssignments.blueprintId;
    }

    @Override
    public void visit(String roleId, List<RoleAssignmentsRule> value) {
        // Only the role ID is recorded; the rule list is not inspected here.
        this.roles.add(roleId);
    }

    @Override
    public void visit(UserUsersContainer userUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(userUsersContainer.login),
                "User login cannot be empty");
        usersContainersExtraction.add(userUsersContainer);
    }

    @Override
    public void visit(GroupUsersContainer groupUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(groupUsersContainer.groupName),
                "Group name cannot be empty");
        usersContainersExtraction.add(groupUsersContainer);
    }

    @Override
    public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(globalAPIKeyUsersContainer.globalAPIKeyId),
                "API Key ID cannot be empty");
        usersContainersExtraction.add(globalAPIKeyUsersContainer);
    }

    @Override
    public void visit(RoleUsersContainer roleUsersContainer) {
        // Every role container is rejected outright, whatever it holds.
        throw new ValidationException("Usage of RoleUsersContainer is currently not possible inside BlueprintRoleAssignments for blueprint ID " + blueprintId);
    }

    /**
     * Criterion checks only look for blank IDs; whether the version, step or field actually exists
     * is not checked here.
     */
    @Override
    public void visit(String roleId, BlueprintVersionIdCriterion blueprintVersionIdCriterion) {
        // Verify that the version ID is not blank
        if (StringUtils.isBlank(blueprintVersionIdCriterion.versionId)) {
            throw new ValidationException("BlueprintVersionIdCriterion versionId cannot be blank in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
        }
    }

    @Override
    public void visit(String roleId, ArtifactExistingStatusCriterion artifactExistingStatusCriterion) {
        // Verify that the step ID is not blank
        if (StringUtils.isBlank(artifactExistingStatusCriterion.stepId)) {
            throw new ValidationException("ArtifactExistingStatusCriterion stepId cannot be blank in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
        }
    }

    @Override
    public void visit(String roleId, ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion) {
        // Verify that the field ID is not blank
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {
            throw new ValidationException("ArtifactExistingFieldValueCriterion fieldId cannot be blank in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
        }

        // A null operator makes this switch throw NullPointerException before any case, so the
        // default branch covers only enum constants that are not listed here.
        switch (artifactExistingFieldValueCriterion.operator) {
            case EQUALS:
            case NOT_EQUALS:
            case CONTAINS:
            case NOT_CONTAINS:
                // Any value is accepted for those operators
                break;
            case IN:
            case NOT_IN:
                // Verify that the provided comparison value is a list
                Object providedValue = JSON.parse(artifactExistingFieldValueCriterion.value, Object.class);
                if (!(providedValue instanceof List) || CollectionUtils.isEmpty((List<?>) providedValue)) {
                    throw new ValidationException("ArtifactExistingFieldValueCriterion value for operator " + artifactExistingFieldValueCriterion.operator + " must be a non-empty list in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
                }
                break;
            case IS_EMPTY:
            case IS_NOT_EMPTY:
                // Verify that the comparison value is null (not set)
                if (artifactExistingFieldValueCriterion.value != null) {
                    throw new ValidationException("ArtifactExistingFieldValueCriterion value for operator " + artifactExistingFieldValueCriterion.operator + " must not be set in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
                }
                break;
            default:
                // This should not happen, just in case
                throw new ValidationException("ArtifactExistingFieldValueCriterion operator unknown " + artifactExistingFieldValueCriterion.operator + " in a criterion of an assignment rule for blueprint ID " + blueprintId + " and role ID " + roleId);
        }
    }

    /**
     * Needs the state from a completed visit. The blueprint is checked first, then each collected
     * role, and the first missing one raises NotFoundException. Since roles is a HashSet, which
     * missing role is reported first is not fixed.
     */
    public void validateReferences(IBlueprintDAO blueprintDAO, IRoleDAO roleDAO) throws IOException {
        if (!blueprintDAO.exists(blueprintId)) {
            throw new NotFoundException("Blueprint not found: " + blueprintId);
        }

        // Assert roles exist
        for (String roleId : this.roles) {
            if (!roleDAO.exists(roleId)) {
                throw new NotFoundException("Role not found: " + roleId + " (assigned in a rule of blueprint ID " + blueprintId + ")");
            }
        }
    }

    /**
     * A null or blank ID means there is no inherited blueprint, and it passes without a lookup;
     * this method reads no visit state.
     */
    public void validateInheritedBlueprint(IBlueprintDAO blueprintDAO, @Nullable String inheritedBlueprintId) throws IOException {
        if (StringUtils.isNotBlank(inheritedBlueprintId) && !blueprintDAO.exists(inheritedBlueprintId)) {
            throw new NotFoundException("Inherited blueprint ID not found: " + inheritedBlueprintId);
        }
    }
}
