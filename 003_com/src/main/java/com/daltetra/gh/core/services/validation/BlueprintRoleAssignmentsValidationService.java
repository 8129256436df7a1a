/*
 * Validates a blueprint role assignments object in three steps. A new validator first visits the
 * object. Then the inherited blueprint id and the other references are checked through that
 * validator with the blueprint and role DAOs. Finally the validator's usersContainersExtraction
 * goes to the shared users container validation service.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.validation.validators.BlueprintRoleAssignmentsValidator;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that validates the content of a {@link BlueprintRoleAssignments} object.
 * It uses an {@link BlueprintRoleAssignmentsValidator}.
 */
@Service
public class BlueprintRoleAssignmentsValidationService implements IBlueprintRoleAssignmentsValidationService {
    @Autowired
    private IRoleDAO roleDAO;
    @Autowired
    private IBlueprintDAO blueprintDAO;
    @Autowired
    private IUsersContainerValidationService usersContainerValidationService;

    @Override
    public void validateBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException {
        // A fresh validator per call keeps state gathered in one validation out of the next.
        final BlueprintRoleAssignmentsValidator blueprintRoleAssignmentsValidator = new BlueprintRoleAssignmentsValidator();
        // The visit runs before the reference checks and before usersContainersExtraction is read,
        // since those steps work on the validator after it has seen the object.
        blueprintRoleAssignments.accept(blueprintRoleAssignmentsValidator);

        // validate inherited blueprint
        // and other references
        blueprintRoleAssignmentsValidator.validateInheritedBlueprint(blueprintDAO, blueprintRoleAssignments.inheritBlueprintId);
        blueprintRoleAssignmentsValidator.validateReferences(blueprintDAO, roleDAO);
        // validate users containers (users, groups, api keys, roles)
        usersContainerValidationService.validate(blueprintRoleAssignmentsValidator.usersContainersExtraction);
    }
}
