package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;

/**
 * Service that validates the content of a {@link BlueprintRoleAssignments} object.
 */
public interface IBlueprintRoleAssignmentsValidationService {
    /**
     * Validates a {@link BlueprintRoleAssignments} object.
     *
     * Since we validate role assignments that refer to users, groups, api keys
     * and/or roles, those objects have to exist in database.
     * If any of them does not exist, an exception is thrown.
     * @see NotFoundException
     *
     * If the {@link BlueprintRoleAssignments#inheritBlueprintId} is defined it
     * must refer to an existing blueprint.
     *
     * @param blueprintRoleAssignments {@link BlueprintRoleAssignments} to be
     *                                                                  checked
     * @throws IOException
     * @throws NotFoundException
     */
    void validateBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
}
