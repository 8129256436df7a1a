/*
 * Joins the blueprint, version, trace, role assignment, permission, artifact and signoff visitors,
 * and adds a no-op callback for the enriched artifact itself.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

public interface IEnrichedArtifactVisitor extends
        IBlueprintVisitor, IBlueprintVersionVisitor, IBlueprintVersionTraceVisitor, IBlueprintRoleAssignmentsVisitor,
        IBlueprintPermissionsVisitor, IArtifactVisitor, IArtifactSignoffsVisitor {

    default void visit(EnrichedArtifact enrichedArtifact) {}

}
