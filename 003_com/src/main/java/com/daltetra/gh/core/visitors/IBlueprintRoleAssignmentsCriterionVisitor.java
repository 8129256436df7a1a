/*
 * Visitor callbacks for the kinds of criterion used in role assignments, each passed together with
 * a role id string; all default to no-ops, so implementers override only what they handle.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactDeletedCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;

public interface IBlueprintRoleAssignmentsCriterionVisitor {

    /**
     * The overload is picked at compile time from the declared type of the criterion argument, so
     * callers need the concrete criterion type to reach a given method.
     */
    default void visit(String roleId, BlueprintVersionIdCriterion blueprintVersionIdCriterion) {}

    default void visit(String roleId, ArtifactExistingCriterion artifactExistingCriterion) {}

    default void visit(String roleId, ArtifactExistingStatusCriterion artifactExistingStatusCriterion) {}

    default void visit(String roleId, ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion) {}

    default void visit(String roleId, ArtifactDeletedCriterion artifactDeletedCriterion) {}

}
