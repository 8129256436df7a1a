/*
 * Adds no-op callbacks for role assignments, a role's rule list and each single rule, alongside
 * the criterion and users container callbacks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;

import java.util.List;

public interface IBlueprintRoleAssignmentsVisitor extends IBlueprintRoleAssignmentsCriterionVisitor, IUsersContainerVisitor {

    default void visit(BlueprintRoleAssignments blueprintRoleAssignments) {}

    /**
     * The list parameter erases to List, so another visit(String, List<...>) overload would clash
     * with this one.
     */
    default void visit(String roleId, List<RoleAssignmentsRule> value) {}

    default void visit(String roleId, RoleAssignmentsRule roleAssignmentsRule) {}

}
