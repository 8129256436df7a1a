package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

/**
 * Callback for a blueprint version id. A no-op by default.
 */
public interface IBlueprintVersionIdVisitor {
    default void visit(BlueprintVersionId blueprintVersionId) {}
}
