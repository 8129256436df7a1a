package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;

/**
 * This criterion does not check anything about the artifact; it only makes the criterion applied
 * when the artifact exists, so that a rule holding it is not treated as having no criteria.
 */
public class ArtifactExistingCriterion extends Criterion {

    public static final String TYPE = "artifact-existing";

    @Override
    public void accept(IBlueprintRoleAssignmentsCriterionVisitor blueprintRoleAssignmentsCriterionVisitor, String roleId) {
        blueprintRoleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    /**
     * This class has no fields, so any instance equals any other. Subclass instances count as
     * equal too, since the check is instanceof.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return (o instanceof ArtifactExistingCriterion);
    }

    @Override
    public int hashCode() {
        // A constant hash matches equals, because all instances are equal.
        return 0;
    }
}
