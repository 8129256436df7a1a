/*
 * Defines a role-assignment criterion that names an artifact field, an operator and an optional
 * JSON value. It is compared by value and handed to a visitor together with a role id.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;
import com.google.gson.JsonElement;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class ArtifactExistingFieldValueCriterion extends Criterion {
    public static final String TYPE = "artifact-existing-field-value";

    public String fieldId;

    public Operator operator;

    @Nullable
    public JsonElement value;

    @Override
    public void accept(IBlueprintRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        // Passes the role id ahead of this object, so the visitor's overload for this criterion
        // type receives both.
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Includes the parent's equality so that state held in Criterion also counts; hashCode
        // mixes in the parent hash the same way.
        if (!super.equals(o)) return false;
        ArtifactExistingFieldValueCriterion that = (ArtifactExistingFieldValueCriterion) o;
        return Objects.equals(fieldId, that.fieldId) && operator == that.operator && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fieldId, operator, value);
    }

    /**
     * Sets the fields without any checks; a null value stays null, and two criteria whose values
     * are both null compare equal on that field.
     */
    public static ArtifactExistingFieldValueCriterion build(String fieldId, Operator operator, @Nullable JsonElement value) {
        ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion = new ArtifactExistingFieldValueCriterion();
        artifactExistingFieldValueCriterion.fieldId = fieldId;
        artifactExistingFieldValueCriterion.operator = operator;
        artifactExistingFieldValueCriterion.value = value;
        return artifactExistingFieldValueCriterion;
    }
}
