/*
 * Callback interface for the projections of an artifact search, with one no-op default visit
 * overload per projection kind. Each overload takes the id of the root being visited next to the
 * projection. Implementers override only the kinds they handle, and Java picks the overload from
 * the projection's compile-time type.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactProjection;

public interface IArtifactProjectionVisitor {
    // --------------------------------------------------------------
    // Objects projections
    default void visit(String rootId, ArtifactProjection.ArtifactIdProjection projection) {}
    default void visit(String rootId, ArtifactProjection.NameProjection projection) {}

    // --------------------------------------------------------------
    // Fields
    default void visit(String rootId, ArtifactProjection.FieldProjection projection) {}
    default void visit(String rootId, ArtifactProjection.WorkflowStepProjection projection) {}

    // --------------------------------------------------------------
    // Blueprint
    default void visit(String rootId, ArtifactProjection.ArtifactPathProjection projection) {}
    /**
     * The three path projections each get their own overload, so a visitor can treat artifact,
     * blueprint and blueprint-version paths differently.
     */
    default void visit(String rootId, ArtifactProjection.BlueprintPathProjection projection) {}
    default void visit(String rootId, ArtifactProjection.BlueprintVersionPathProjection projection) {}
}
