package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;

/**
 * Callbacks for a blueprint version trace and the version id it holds. No-ops by default.
 */
public interface IBlueprintVersionTraceVisitor extends IBlueprintVersionIdVisitor {
    default void visit(BlueprintVersionTrace blueprintVersionTrace) {}
}
