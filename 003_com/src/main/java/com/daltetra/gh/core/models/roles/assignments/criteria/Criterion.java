/*
 * Abstract base of the role assignment criteria, whose annotation pairs each of the five listed
 * subclasses with its TYPE string.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsCriterionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PolyJSON({
        @Mapping(value = BlueprintVersionIdCriterion.class, type = BlueprintVersionIdCriterion.TYPE),
        @Mapping(value = ArtifactExistingCriterion.class, type = ArtifactExistingCriterion.TYPE),
        @Mapping(value = ArtifactExistingStatusCriterion.class, type = ArtifactExistingStatusCriterion.TYPE),
        @Mapping(value = ArtifactExistingFieldValueCriterion.class, type = ArtifactExistingFieldValueCriterion.TYPE),
        @Mapping(value = ArtifactDeletedCriterion.class, type = ArtifactDeletedCriterion.TYPE)
})
public abstract class Criterion {

    // Each subclass implements this as visitor.visit(roleId, this), so overload resolution on the
    // subclass type picks the visitor method for it; a new subclass relies on a matching visit
    // overload and an entry in the mapping above.
    public abstract void accept(IBlueprintRoleAssignmentsCriterionVisitor blueprintRoleAssignmentsCriterionVisitor, String roleId);
}
