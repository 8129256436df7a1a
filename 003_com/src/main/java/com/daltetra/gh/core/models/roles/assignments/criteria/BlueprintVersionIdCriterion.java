/*
 * Criterion that carries a single blueprint version id and hands itself to the role assignment
 * visitor's overload for this type, together with the role id. Equality and hash code depend only
 * on that id, so two criteria naming the same version are interchangeable as set members or map
 * keys.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;

import java.util.Objects;

public class BlueprintVersionIdCriterion extends Criterion {

    public static final String TYPE = "blueprint-version-id";

    public String versionId;

    @Override
    public void accept(IBlueprintRoleAssignmentsCriterionVisitor blueprintRoleAssignmentsCriterionVisitor, String roleId) {
        blueprintRoleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlueprintVersionIdCriterion)) return false;
        BlueprintVersionIdCriterion bvc = (BlueprintVersionIdCriterion) o;
        return Objects.equals(versionId, bvc.versionId);
    }

    /**
     * Objects.hash of a null version id is stable, which keeps this consistent with equals when
     * both ids are null.
     */
    @Override
    public int hashCode() {
        return Objects.hash(versionId);
    }

    public static BlueprintVersionIdCriterion build(String versionId) {
        BlueprintVersionIdCriterion blueprintVersionIdCriterion = new BlueprintVersionIdCriterion();
        blueprintVersionIdCriterion.versionId = versionId;
        return blueprintVersionIdCriterion;
    }
}
