/*
 * Criterion that carries a single step id and hands itself to the role assignment visitor's
 * overload for this type, together with the role id. Equality and hash code depend only on that
 * id, so criteria built with the same id, including two with a null id, compare equal and collapse
 * to one entry in hash-based collections.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;

import java.util.Objects;

public class ArtifactExistingStatusCriterion extends Criterion {
    public static final String TYPE = "artifact-existing-status";

    public String stepId;

    @Override
    public void accept(IBlueprintRoleAssignmentsCriterionVisitor blueprintRoleAssignmentsCriterionVisitor, String roleId) {
        blueprintRoleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactExistingStatusCriterion)) return false;
        ArtifactExistingStatusCriterion aesc = (ArtifactExistingStatusCriterion) o;
        return Objects.equals(stepId, aesc.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepId);
    }

    /**
     * Factory that assigns the public field directly; a null step id is stored as is.
     */
    public static ArtifactExistingStatusCriterion build(String stepId) {
        ArtifactExistingStatusCriterion artifactExistingStatusCriterion = new ArtifactExistingStatusCriterion();
        artifactExistingStatusCriterion.stepId = stepId;
        return artifactExistingStatusCriterion;
    }
}
