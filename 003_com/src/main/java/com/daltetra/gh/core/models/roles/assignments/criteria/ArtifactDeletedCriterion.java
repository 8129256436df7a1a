package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;

/**
 * This criterion does not check anything about the artifact but makes a rule applied only when the artifact doesn't exist anymore or when the
 * artifact is about to get deleted.
 */
public class ArtifactDeletedCriterion extends Criterion {

    /**
     * The type tag used by Criterion's mapping. Changing it changes which stored JSON selects this
     * class.
     */
    public static final String TYPE = "artifact-deleted";

    @Override
    public void accept(IBlueprintRoleAssignmentsCriterionVisitor blueprintRoleAssignmentsCriterionVisitor, String roleId) {
        blueprintRoleAssignmentsCriterionVisitor.visit(roleId, this);
    }

}
